/*
 * Posted by HdrCaptureTask.showMessage to the task's handler to change the progress dialog text
 * there. It does nothing when no dialog exists.
 */
package eu.chainfire.dslrcontroller;

class MessageUpdater implements Runnable {
	final HdrCaptureTask task;
    public String message;
    
    MessageUpdater(HdrCaptureTask parent) {
    	this.task = parent;
        message = "";
    }
    
    @Override
    public void run() {
        if (task.progressDialog != null) {
            task.progressDialog.setMessage(message);
        }
    }
}
