/*
 * Maps dialog indexes 0 to 4 to the stored values "disabled", "30", "60", "120" and "300"; any
 * other index leaves the setting unchanged.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class TimeoutSelectListener implements DialogInterface.OnClickListener {
	TimeoutSelectListener(SettingItem parent) {
		owner = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case 0:
				owner.saveValue("disabled");
				break;
			case 1:
				owner.saveValue("30");
				break;
			case 2:
				owner.saveValue("60");
				break;
			case 3:
				owner.saveValue("120");
				break;
			case 4:
				owner.saveValue("300");
				break;
		}
	}

	private final SettingItem owner;
}
