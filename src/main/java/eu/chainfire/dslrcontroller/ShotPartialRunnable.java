/*
 * Marks the time-lapse task's current shot as finished and failed, setting both flags under
 * task.lock.
 */
package eu.chainfire.dslrcontroller;

/**
 * Signal task state
 */
class ShotPartialRunnable implements Runnable {

	ShotPartialRunnable(TimeLapseCaptureTask taskIn) {
		task = taskIn;
	}

	@Override
	public void run() {
		synchronized (task.lock) {
			task.finished = true;
			task.failed = true;
		}
	}

	private final TimeLapseCaptureTask task;
}
