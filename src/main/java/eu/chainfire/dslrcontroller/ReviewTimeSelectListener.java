/*
 * Maps the clicked index to a stored review value: 0 saves "disabled", and 1 to 6 save "0", "2",
 * "4", "8", "15" and "30". Other indexes save nothing.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class ReviewTimeSelectListener implements DialogInterface.OnClickListener {
	ReviewTimeSelectListener(SettingItem parent) {
		owner = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case 0:
				owner.saveValue("disabled");
				break;
			case 1:
				// Index 1 stores "0", which is a separate choice from "disabled" at index 0.
				owner.saveValue("0");
				break;
			case 2:
				owner.saveValue("2");
				break;
			case 3:
				owner.saveValue("4");
				break;
			case 4:
				owner.saveValue("8");
				break;
			case 5:
				owner.saveValue("15");
				break;
			case 6:
				owner.saveValue("30");
				break;
		}
	}

	private final SettingItem owner;
}
