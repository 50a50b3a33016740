package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class DisableAndRefreshListener implements DialogInterface.OnClickListener {
	DisableAndRefreshListener(SettingItem parent) {
		owner = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.saveValue("disabled");
		// After saving, the gallery is updated with the new state, passed directly as false.
		owner.updateGallery(false);
	}

	private final SettingItem owner;
}
