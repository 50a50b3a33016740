package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class EnableAndRefreshListener implements DialogInterface.OnClickListener {
	EnableAndRefreshListener(SettingItem parent) {
		owner = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.saveValue("enabled");
		// After saving, the gallery is updated with the new state, passed directly as true.
		owner.updateGallery(true);
	}

	private final SettingItem owner;
}
