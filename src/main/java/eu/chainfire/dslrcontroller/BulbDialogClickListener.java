package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.widget.EditText;

// Button listener for bulb mode dialog
class BulbDialogClickListener implements DialogInterface.OnClickListener {
    final ModeClickListener parent;
    private final EditText input;
    private final int mode;
    
    BulbDialogClickListener(ModeClickListener parent, EditText input, int mode) {
        this.parent = parent;
        this.input = input;
        this.mode = mode;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        int bulbms = 0;
        try {
            // Integer.decode also accepts hex, e.g. "0x3E8" is 1000; unparsable input leaves 0,
            // which is rejected.
            bulbms = Integer.decode(input.getText().toString());
        } catch (Exception e) { }
        if (bulbms > 0) {
            // decoding was succesful, we have our parameter, so we run the HDR activity
            parent.activity.prefs.edit().putString("bulbms", String.valueOf(bulbms)).commit();
            parent.activity.startActivity(
                    HDRActivity.createBulbIntent(mode, bulbms, parent.activity.createRestoreIntent())
            );
            parent.activity.overridePendingTransition(0, 0);
            parent.activity.finish();
            parent.activity.overridePendingTransition(0, 0);
        } else {
            // value not correctly decoded, give an error message
            parent.activity.showMessage("Invalid number of milliseconds!", null);
        }
    }
}
