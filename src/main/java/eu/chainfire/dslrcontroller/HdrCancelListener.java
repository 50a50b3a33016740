/*
 * Runs when the progress dialog is cancelled rather than clicked. It flags the task cancelled
 * under the same context lock that the capture loop checks after every shot.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

//dialog cancel listener
class HdrCancelListener implements DialogInterface.OnCancelListener {
    /** Parent that instantiated this class */
    final HdrCaptureTask task;
    
    HdrCancelListener(HdrCaptureTask parent) {
        this.task = parent;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        synchronized (task.context) {
            task.cancelled = true;
        }
    }
}
