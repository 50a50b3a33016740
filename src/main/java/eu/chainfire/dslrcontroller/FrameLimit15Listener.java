/*
 * Dialog button handler that saves the string "15" as the owning setting's value, whichever button
 * index was clicked.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class FrameLimit15Listener implements DialogInterface.OnClickListener {
    final SettingItem owner;
    
    FrameLimit15Listener(SettingItem owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.saveValue("15");
    }
}
