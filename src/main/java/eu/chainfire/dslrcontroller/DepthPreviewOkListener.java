/*
 * Ends the depth preview when the dialog's OK button is pressed, by setting the task's cancelled
 * flag under its context monitor.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class DepthPreviewOkListener implements DialogInterface.OnClickListener {

    final DepthPreviewTask task;

    DepthPreviewOkListener(DepthPreviewTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        synchronized (task.context) {
            task.cancelled = true;
        }
    }
}
