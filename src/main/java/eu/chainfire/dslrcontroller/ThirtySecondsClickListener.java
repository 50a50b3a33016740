package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class ThirtySecondsClickListener implements DialogInterface.OnClickListener {

    final SettingItem activity;

    ThirtySecondsClickListener(SettingItem settingItem) {
        activity = settingItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Stores the string "30" whichever button was pressed.
        activity.saveValue("30");
    }
}
