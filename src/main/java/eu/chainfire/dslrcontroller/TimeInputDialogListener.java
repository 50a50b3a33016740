/*
 * Parses the entered text as a decimal integer and passes any positive result to the callback.
 * Empty, non-numeric, zero or negative input leaves result at 0 and shows "Invalid time specified"
 * instead. No hhmm range is checked here, so 2599 is passed on.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.widget.EditText;

class TimeInputDialogListener implements DialogInterface.OnClickListener {

    final TimeLapseActivity activity;

    private final EditText input;
	private final ValueCallback callback;

    TimeInputDialogListener(TimeLapseActivity activity, EditText input, ValueCallback callback) {
        this.activity = activity;
        this.input = input;
        this.callback = callback;
    }

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		int result = 0;
		try {
			// decimal hhmm, leading zeros allowed
			result = Integer.parseInt(input.getText().toString());
		} catch (Exception e) {}

		if (result > 0) {
			callback.onValueSelected(result);
		} else {
			activity.showMessage("Invalid time specified", null);
		}
	}

}
