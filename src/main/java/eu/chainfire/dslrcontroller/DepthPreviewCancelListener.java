/*
 * Sets the preview task's cancelled flag when its dialog is cancelled, locking on the task's
 * context as runPreview does.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class DepthPreviewCancelListener implements DialogInterface.OnCancelListener {

    final DepthPreviewTask task;
	 
	DepthPreviewCancelListener(DepthPreviewTask task) {
		this.task = task;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		synchronized (task.context) {
			task.cancelled = true;
		}
	}
}
