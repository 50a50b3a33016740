/*
 * Turns a two-item dialog choice into a stored setting: item 0 saves "switch", item 1 saves
 * "hold", and any other index saves nothing.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class BulbCaptureButtonListener implements DialogInterface.OnClickListener {
	BulbCaptureButtonListener(SettingItem ownerIn) {
		owner = ownerIn;
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		if (which == 0) {
			owner.saveValue("switch");
		} else if (which == 1) {
			owner.saveValue("hold");
		}
	}

	private final SettingItem owner;
}
