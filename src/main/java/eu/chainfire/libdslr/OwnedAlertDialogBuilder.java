/*
 * Dialog builder whose show() creates the AlertDialog and hands it to SystemUiHelper.showDialog
 * instead of showing it directly, then returns the created dialog to the caller.
 */
package eu.chainfire.libdslr;

import android.app.AlertDialog;
import android.content.Context;

/**
 * AlertDialog.Builder which registers the AlertDialog with SystemUiHelper
 */
public class OwnedAlertDialogBuilder extends AlertDialog.Builder {
    final SystemUiHelper owner;

    public OwnedAlertDialogBuilder(SystemUiHelper owner, Context context) {
        super(context);
        this.owner = owner;
    }
    
    @Override
    public AlertDialog show() {
        AlertDialog result = create();
        owner.showDialog(result);
        return result;
    }
}
