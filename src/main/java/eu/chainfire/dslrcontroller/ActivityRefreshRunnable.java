package eu.chainfire.dslrcontroller;

/**
 * Wraps exitWithRestore so it can be handed over as a Runnable.
 */
class ActivityRefreshRunnable implements Runnable {

	ActivityRefreshRunnable(WiFiPassthroughActivity activityIn) {
		activity = activityIn;
	}

	@Override
	public void run() {
		activity.exitWithRestore();
	}

	private final WiFiPassthroughActivity activity;
}
