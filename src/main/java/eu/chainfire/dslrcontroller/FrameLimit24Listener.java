/*
 * Dialog click handler that saves the value "24" through the owning SettingItem, whatever button
 * index it receives.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class FrameLimit24Listener implements DialogInterface.OnClickListener {
    final SettingItem owner;
    FrameLimit24Listener(SettingItem owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveValue("24");
    }
}
