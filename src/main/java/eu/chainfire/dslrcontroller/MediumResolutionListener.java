/*
 * Handles the dialog choice for medium live view resolution. It stores "medium" on the owning
 * SettingItem, then restarts live view in MEDIUM mode.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import eu.chainfire.libdslr.LevelSetting;

class MediumResolutionListener implements DialogInterface.OnClickListener {
    final SettingItem owner;

    MediumResolutionListener(SettingItem owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveValue("medium");
        // Turning live view off, setting the mode and turning it on again must stay in this order
        // for MEDIUM to apply to the restarted stream.
        owner.activity.getCameraFacade().service.switchLiveView(LevelSetting.OFF);
        owner.activity.getCameraFacade().service.setLiveViewMode(LevelSetting.MEDIUM);
        owner.activity.getCameraFacade().service.switchLiveView(LevelSetting.ON);
    }
}
