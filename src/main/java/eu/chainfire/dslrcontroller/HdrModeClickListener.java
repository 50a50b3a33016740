package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * A dialog click listener that handles a click on a HDR mode option on the FocusBracketActivity
 */
class HdrModeClickListener implements DialogInterface.OnClickListener {
	final FocusBracketActivity activity;
	private final int[] modeValues;

	/**
	 * Creates a new instance of this listener
	 * 
	 * @param activity The activity
	 * @param modeValues Mapping from selectionindex to HDR mode
	 */
	HdrModeClickListener(FocusBracketActivity activity, int[] modeValues) {
		this.activity = activity;
		this.modeValues = modeValues;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		int mode = modeValues[which];
		
		activity.startActivity(HDRActivity.createResultIntent(
				mode, 
				activity.hdrCenter, activity.hdrStep, activity.hdrShots,
				activity.createRestoreIntent()
		));
		activity.overridePendingTransition(0, 0);
		activity.finish();
		activity.overridePendingTransition(0, 0);
	}
}
