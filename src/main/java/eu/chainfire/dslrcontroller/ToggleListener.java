/*
 * Stores a two-item dialog choice: item 0 saves "disabled", item 1 saves "enabled", and any other
 * index saves nothing.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class ToggleListener implements DialogInterface.OnClickListener {
	ToggleListener(SettingItem ownerIn) {
		owner = ownerIn;
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		if (which == 0) {
			owner.saveValue("disabled");
		} else if (which == 1) {
			owner.saveValue("enabled");
		}
	}

	private final SettingItem owner;
}
