/*
 * Dialog handler that saves "disabled" on the owning setting, whatever button index is clicked.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class DisableListener implements DialogInterface.OnClickListener {
	DisableListener(SettingItem parent) {
		owner = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		owner.saveValue("disabled");
	}

	private final SettingItem owner;
}
