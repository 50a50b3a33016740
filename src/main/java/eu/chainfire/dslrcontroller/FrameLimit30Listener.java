/*
 * One of three sibling listeners, with FrameLimit15 and FrameLimit24, that each save one fixed
 * frame limit through their setting item.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class FrameLimit30Listener implements DialogInterface.OnClickListener {

    final SettingItem owner;

    FrameLimit30Listener(SettingItem settingItem) {
        owner = settingItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Stores the string "30" whichever button was pressed.
        owner.saveValue("30");
    }
}
