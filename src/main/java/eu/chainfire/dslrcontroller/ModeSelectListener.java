/*
 * Maps dialog indexes 0 to 3 to the stored values "disabled", "x", "y" and "x_y"; any other index
 * leaves the setting unchanged.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class ModeSelectListener implements DialogInterface.OnClickListener {
	ModeSelectListener(SettingItem parent) {
		owner = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case 0:
				owner.saveValue("disabled");
				break;
			case 1:
				owner.saveValue("x");
				break;
			case 2:
				owner.saveValue("y");
				break;
			case 3:
				owner.saveValue("x_y");
				break;
		}
	}

	private final SettingItem owner;
}
