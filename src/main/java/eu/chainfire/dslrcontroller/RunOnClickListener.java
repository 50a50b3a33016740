/*
 * Adapts a Runnable to a dialog button: a click runs the action on the calling thread, whichever
 * button index was clicked.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class RunOnClickListener implements DialogInterface.OnClickListener {
    final ReviewActivity activity;
    private final Runnable onConfirm;
    
    RunOnClickListener(ReviewActivity activity, Runnable onConfirm) {
        this.activity = activity;
        this.onConfirm = onConfirm;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.onConfirm.run();
    }
}
