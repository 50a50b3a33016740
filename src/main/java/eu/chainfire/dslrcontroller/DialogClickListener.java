package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {
    final SettingItem owner;
    DialogClickListener(SettingItem owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every button stores the fixed value "24". The which argument is ignored.
        owner.saveValue("24");
    }
}
