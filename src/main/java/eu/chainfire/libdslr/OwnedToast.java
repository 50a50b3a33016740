/*
 * Toast that, after the normal show, passes its own view to SystemUiHelper.applyWithState with
 * false, so the helper acts on the displayed toast.
 */
package eu.chainfire.libdslr;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast which registers itself with SystemUiHelper when shown
 */
public class OwnedToast extends Toast {
    final SystemUiHelper owner;

    public OwnedToast(SystemUiHelper owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void show() {
        super.show();
        owner.applyWithState(getView(), false);
    }
}
