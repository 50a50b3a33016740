/*
 * Maps dialog indexes 0 to 8 to the stored strings "0", "3", "5", "7", "10", "15", "20", "25" and
 * "30"; any other index saves nothing.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class StrobeRechargeSelectListener implements DialogInterface.OnClickListener {
	StrobeRechargeSelectListener(SettingItem parent) {
		owner = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case 0:
				// Index 0 stores "0" rather than "disabled", unlike the other selectors.
				owner.saveValue("0");
				break;
			case 1:
				owner.saveValue("3");
				break;
			case 2:
				owner.saveValue("5");
				break;
			case 3:
				owner.saveValue("7");
				break;
			case 4:
				owner.saveValue("10");
				break;
			case 5:
				owner.saveValue("15");
				break;
			case 6:
				owner.saveValue("20");
				break;
			case 7:
				owner.saveValue("25");
				break;
			case 8:
				owner.saveValue("30");
				break;
		}
	}

	private final SettingItem owner;
}
