/*
 * Dialog button handler that raises the cancelled flag on a time-lapse capture task, holding the
 * monitor of task.context while it writes.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Sets the cancel flag of the parent task
 */
class CancelFlagListener implements DialogInterface.OnClickListener {

	CancelFlagListener(TimeLapseCaptureTask taskIn) {
		task = taskIn;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		synchronized (task.context) {
			task.cancelled = true;
		}
	}

	private final TimeLapseCaptureTask task;
}
