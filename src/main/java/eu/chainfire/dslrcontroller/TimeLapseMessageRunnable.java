/*
 * Posted through the task's handler, it sets the capture dialog's text to message. It does nothing
 * when no dialog exists, as when waitForSave is false.
 */
package eu.chainfire.dslrcontroller;

class TimeLapseMessageRunnable implements Runnable {
    final TimeLapseCaptureTask capture;

    public String message;

    TimeLapseMessageRunnable(TimeLapseCaptureTask capture) {
        this.capture = capture;
        message = "";
    }

    @Override
    public void run() {
        if (capture.progressDialog != null) {
            capture.progressDialog.setMessage(message);
        }
    }
}
