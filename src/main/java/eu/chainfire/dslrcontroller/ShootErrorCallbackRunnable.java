package eu.chainfire.dslrcontroller;

/**
 * A runnable that display the shoot error and handles a callback
 */
class ShootErrorCallbackRunnable implements Runnable {
	final FocusBracketActivity activity;
	private final Runnable callback;
	
	/**
	 * Creates a new instance of this runnable
	 * 
	 * @param activity The activity
	 * @param callback A callback to invoke
	 */
	ShootErrorCallbackRunnable(FocusBracketActivity activity, Runnable callback) {
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	public void run() {
		activity.showMessage("An error occurred while shooting.", callback);
	}
}
