/*
 * Handles the dialog choice for low live view resolution. It stores "low" on the owning
 * SettingItem, then restarts live view in LOW mode.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import eu.chainfire.libdslr.LevelSetting;

class LowResolutionListener implements DialogInterface.OnClickListener {
    final SettingItem owner;

    LowResolutionListener(SettingItem owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The value is saved before the camera is touched, so the preference holds "low" even if
        // the service calls fail.
        owner.saveValue("low");
        // Live view is switched off before the mode change and back on after it, so the new mode
        // takes effect on restart.
        owner.activity.getCameraFacade().service.switchLiveView(LevelSetting.OFF);
        owner.activity.getCameraFacade().service.setLiveViewMode(LevelSetting.LOW);
        owner.activity.getCameraFacade().service.switchLiveView(LevelSetting.ON);
    }
}
