/*
 * Cancel button handler. It sets the task's cancelled flag under the context lock, and
 * captureSequence reads that flag after each shot.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

// dialog cancel button listener
class HdrCancelClickListener implements DialogInterface.OnClickListener {
    final HdrCaptureTask task;

	HdrCancelClickListener(HdrCaptureTask parent) {
		task = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// UI thread
		synchronized (task.context) {
			task.cancelled = true;
		}
	}
}
