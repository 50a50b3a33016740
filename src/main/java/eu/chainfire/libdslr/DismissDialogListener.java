/*
 * Button listener matching the cancel listener: for any button, since `which` is ignored, it sets
 * the activity's currentDialog to null first, then runs the optional Runnable if one was given.
 */
package eu.chainfire.libdslr;

import android.content.DialogInterface;

/**
 * Clears the activity's current dialog on click and runs a Runnable
 */
class DismissDialogListener implements DialogInterface.OnClickListener {
    final PTPActivity activity;
    private final Runnable onDismiss;

    DismissDialogListener(PTPActivity activity, Runnable onDismiss) {
        this.activity = activity;
        this.onDismiss = onDismiss;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.currentDialog = null;
        if (onDismiss != null) {
            onDismiss.run();
        }
    }
}
