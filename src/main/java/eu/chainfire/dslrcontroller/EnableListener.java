/*
 * Dialog handler that saves "enabled" on the owning setting, whatever button index is clicked.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class EnableListener implements DialogInterface.OnClickListener {
	EnableListener(SettingItem parent) {
		owner = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		owner.saveValue("enabled");
	}

	private final SettingItem owner;
}
