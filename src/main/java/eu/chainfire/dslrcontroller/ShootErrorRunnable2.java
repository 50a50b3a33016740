package eu.chainfire.dslrcontroller;

/**
 * Same shooting error alert, but with no follow-up runnable passed.
 */
class ShootErrorRunnable2 implements Runnable {
    final TimeLapseActivity activity;

	ShootErrorRunnable2(TimeLapseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.showMessage("An error occurred while shooting.", null);
	}
}
