/*
 * Reads the typed bulb duration when the dialog's start button is clicked, saves it under "bulbms"
 * and starts a bulb capture through the connection service, or shows an error message instead.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.widget.EditText;

class BulbTimeListener implements DialogInterface.OnClickListener {
	final SettingItemClickListener parent;
	private final EditText input;
	
	BulbTimeListener(SettingItemClickListener parent, EditText input) {
		this.parent = parent;
		this.input = input;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		int ms = 0;
		// Integer.decode also accepts hex and leading-zero octal, so "0100" gives 64 and "08"
		// throws. Any parse failure leaves ms at 0, which the check below rejects.
		try { ms = Integer.decode(input.getText().toString()); } catch(Exception e) { }
		if (ms > 0) {
			parent.activity.prefs.edit().putString("bulbms", String.valueOf(ms)).commit();
			
			parent.activity.captureFailed = true;
			parent.activity.refreshControls();
			parent.activity.connection.service.captureBulb(ms);
		} else {
			parent.activity.showMessage("Invalid number of milliseconds!", null);
		}
	}
}
