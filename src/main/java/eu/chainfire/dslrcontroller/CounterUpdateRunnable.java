package eu.chainfire.dslrcontroller;

/**
 * Update the number of shots taken
 */
class CounterUpdateRunnable implements Runnable {

	CounterUpdateRunnable(TimeLapseCaptureTask taskIn) {
		task = taskIn;
	}

	@Override
	public void run() {
		/* update number of shots taken */
		task.shotsTaken += (task.hdrShots - 1);

		// Both flags change together under the lock, so a reader never sees finished without the
		// matching failed state.
		synchronized (task.lock) {
			task.finished = true;
			task.failed = false;
		}

	}

	private final TimeLapseCaptureTask task;
}
