/*
 * Sets the capture task's cancelled flag when its dialog is cancelled, under the same context
 * monitor that runCapture reads it with.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class TimeLapseCancelListener implements DialogInterface.OnCancelListener {
    final TimeLapseCaptureTask capture;

    TimeLapseCancelListener(TimeLapseCaptureTask capture) {
        this.capture = capture;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        synchronized (capture.context) {
            capture.cancelled = true;
        }
    }
}
