/*
 * Posted to the handler, it copies message into the preview task's progress dialog if one exists.
 */
package eu.chainfire.dslrcontroller;

class DepthPreviewMessageRunnable implements Runnable {
    final DepthPreviewTask task;
	public String message;

	DepthPreviewMessageRunnable(DepthPreviewTask task) {
		this.task = task;
        message = "";
	}

	@Override
	public void run() {
        if (task.progressDialog != null) task.progressDialog.setMessage(message);
	}
}
