package eu.chainfire.dslrcontroller;

/**
 * run calls startReview() only when constructed with enabled true.
 */
class FlagGatedRunnable implements Runnable {
    private final boolean enabled;
    final TimeLapseActivity activity;

	FlagGatedRunnable(TimeLapseActivity activity, boolean enabled) {
		this.activity = activity;
        this.enabled = enabled;
	}

	@Override
	public void run() {
        if (enabled) activity.startReview();
	}
}
