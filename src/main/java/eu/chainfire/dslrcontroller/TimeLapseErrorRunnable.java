/*
 * When run, shows the shooting error message on the activity with no follow-up action.
 */
package eu.chainfire.dslrcontroller;

class TimeLapseErrorRunnable implements Runnable {
    final TimeLapseActivity activity;

	TimeLapseErrorRunnable(TimeLapseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.showMessage("An error occurred while shooting.", null);
	}
}
