package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Listens for the chosen HDR mode and switches to the HDR screen
 */
class HdrModeDialogListener implements DialogInterface.OnClickListener {

    final TimeLapseActivity activity;

    private final int[] modes;
	
	HdrModeDialogListener(TimeLapseActivity activity, int[] modes) {
		this.activity = activity;
        this.modes = modes;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {		// Called when the button is clicked.
		// whichButton indexes modes, so the list items and this array must keep the same order.
		int mode = modes[whichButton];
		// Mode 3 takes the bulb path, which also passes hdrBulbMs.
		if (mode != 3) {
			activity.startActivity(HDRActivity.createResultIntent(mode, activity.hdrCenter, activity.hdrStep, activity.hdrShots, activity.createRestoreIntent()));
			// Called around finish() so both the opening and closing transitions run without
			// animation.
			activity.overridePendingTransition(0, 0);
			activity.finish();
			activity.overridePendingTransition(0, 0);
		} else {
			// bulb
			activity.startActivity(HDRActivity.createBulbHdrIntent(3, activity.hdrBulbMs, activity.hdrCenter, activity.hdrStep, activity.hdrShots, activity.createRestoreIntent()));
			activity.overridePendingTransition(0, 0);
			activity.finish();
			activity.overridePendingTransition(0, 0);
		}
	}

}
