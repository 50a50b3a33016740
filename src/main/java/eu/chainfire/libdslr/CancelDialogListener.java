/*
 * Cancel listener for a PTPActivity dialog: on cancel it first sets the activity's currentDialog
 * to null, then runs the optional Runnable, which is skipped when null.
 */
package eu.chainfire.libdslr;

import android.content.DialogInterface;

/**
 * Clears the activity's current dialog on cancel and runs a Runnable
 */
class CancelDialogListener implements DialogInterface.OnCancelListener {
    final PTPActivity activity;
    private final Runnable onDismiss;

    CancelDialogListener(PTPActivity activity, Runnable onDismiss) {
        this.activity = activity;
        this.onDismiss = onDismiss;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.currentDialog = null;
        if (onDismiss != null) {
            onDismiss.run();
        }
    }        
}
