/*
 * Keeps a reference to the activity that onClick never reads; clicking a button runs no code here.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Dialog button listener that does nothing
 */
class EmptyDialogListener implements DialogInterface.OnClickListener {

    final TimeLapseActivity activity;

	EmptyDialogListener(TimeLapseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {}

}
