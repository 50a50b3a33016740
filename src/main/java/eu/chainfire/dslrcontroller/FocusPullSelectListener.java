/*
 * Maps a tapped list position to a fixed numeric string and saves it through the owning setting
 * item.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class FocusPullSelectListener implements DialogInterface.OnClickListener {
	FocusPullSelectListener(SettingItem parent) {
		owner = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Position n stores 75 + 25n, so position 3 stores "150" and position 7 stores "250".
		// Other positions store nothing.
		switch (which) {
			case 0:
				owner.saveValue("75");
				break;
			case 1:
				owner.saveValue("100");
				break;
			case 2:
				owner.saveValue("125");
				break;
			case 3:
				owner.saveValue("150");
				break;
			case 4:
				owner.saveValue("175");
				break;
			case 5:
				owner.saveValue("200");
				break;
			case 6:
				owner.saveValue("225");
				break;
			case 7:
				owner.saveValue("250");
				break;
		}
	}

	/**
	 * The setting item that receives every saveValue call; it is set once in the constructor.
	 */
	private final SettingItem owner;
}
