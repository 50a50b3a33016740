package eu.chainfire.dslrcontroller;

/**
 * Wraps finishPassthrough so it can be handed over as a Runnable.
 */
class ActivityRefreshRunnable implements Runnable {

	ActivityRefreshRunnable(WiFiPassthroughActivity activityIn) {
		activity = activityIn;
	}

	@Override
	public void run() {
		activity.finishPassthrough();
	}

	private final WiFiPassthroughActivity activity;
}
