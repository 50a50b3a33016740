package eu.chainfire.dslrcontroller;

/**
 * A runnable that display the shoot error
 */
class ShootErrorRunnable implements Runnable {
	final FocusBracketActivity activity;

	/**
	 * Creates a new instance of this runnable
	 * 
	 * @param activity The activity
	 */
	ShootErrorRunnable(FocusBracketActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.showMessage("An error occurred while shooting.", null);
	}
}
