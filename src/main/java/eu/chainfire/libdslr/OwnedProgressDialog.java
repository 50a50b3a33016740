/*
 * Progress dialog that, each time it is shown, hands its window to the owning SystemUiHelper's
 * applyToWindow with true, after the base show has run.
 */
package eu.chainfire.libdslr;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * ProgressDialog which registers itself with SystemUiHelper when shown
 */
public class OwnedProgressDialog extends ProgressDialog {
    final SystemUiHelper owner;

    public OwnedProgressDialog(SystemUiHelper owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void show() {
        super.show();
        owner.applyToWindow(getWindow(), true);
    }
}
