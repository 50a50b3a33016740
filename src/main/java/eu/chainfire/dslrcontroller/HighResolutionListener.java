package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import eu.chainfire.libdslr.LevelSetting;

/**
 * Stores "high" and switches off, sets the high level and switches back on.
 */
class HighResolutionListener implements DialogInterface.OnClickListener {
	HighResolutionListener(SettingItem parent) {
		owner = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The value is saved before the camera calls, so it stays stored even if one of them
		// throws.
		owner.saveValue("high");
		owner.activity.getCameraFacade().service.switchLiveView(LevelSetting.OFF);
		// The level changes only while the state is OFF. Each line fetches the connection again.
		owner.activity.getCameraFacade().service.setLiveViewMode(LevelSetting.HIGH);
		owner.activity.getCameraFacade().service.switchLiveView(LevelSetting.ON);
	}

	private final SettingItem owner;
}
