package eu.chainfire.dslrcontroller;

/**
 * Wraps exitWithRestore so it can be handed over as a Runnable.
 */
class ExitWithRestoreRunnable implements Runnable {

	ExitWithRestoreRunnable(WiFiPassthroughActivity activityIn) {
		activity = activityIn;
	}

	@Override
	public void run() {
		activity.exitWithRestore();
	}

	private final WiFiPassthroughActivity activity;
}
