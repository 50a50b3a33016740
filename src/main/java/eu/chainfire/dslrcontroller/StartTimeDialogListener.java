package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import java.util.Date;

/**
 * Listens for responses on the initial dialog asking whether to start immediately or at a specific time
 */
class StartTimeDialogListener implements DialogInterface.OnClickListener {

    final TimeLapseActivity activity;

	StartTimeDialogListener(TimeLapseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {		// Called when the button is clicked.
		if (whichButton==0) activity.startCapture(-1);		// Start immediately
		else if (whichButton==1) {			// Display dialog for selecting the time
			Date date = new Date(System.currentTimeMillis() + 60 * 1000);
			// Suggests one minute from now as hhmm, e.g. 14:35 gives 1436 and 14:59 gives 1500.
			int defaultTime = (date.getHours() * 100) + (date.getMinutes());
            // The entered value reaches startCapture through StartTimeCallback.
            activity.showValueInput("Start time (24h: hhmm)", defaultTime, new StartTimeCallback(this));
		}
	}

}
