package eu.chainfire.dslrcontroller;

/**
 * A runnable that calls openReview on the FocusBracketActivity if the finishOnRun parameter is true
 */
class ConditionalFinishRunnable implements Runnable {
	final FocusBracketActivity activity;
	private final boolean finishOnRun;

	/**
	 * Creates a new instance of this runnable
	 * 
	 * @param activity The activity
	 * @param finishOnRun If true, openReview is called when this runnable is run
	 */
	ConditionalFinishRunnable(FocusBracketActivity activity, boolean finishOnRun) {
		this.activity = activity;
		this.finishOnRun = finishOnRun;
	}

	@Override
	public void run() {
		if (finishOnRun) {
			activity.openReview();
		}
	}
}
