package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.widget.EditText;

// Button listener for bulb mode dialog
class BulbDialogClickListener implements DialogInterface.OnClickListener {
    final ModeClickListener parent;
    private final EditText t;
    private final int m;
    
    BulbDialogClickListener(ModeClickListener parent, EditText t, int m) {
        this.parent = parent;
        this.t = t;
        this.m = m;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        int bulbms = 0;
        try {
            // Integer.decode also accepts hex, e.g. "0x3E8" is 1000; unparsable input leaves 0,
            // which is rejected.
            bulbms = Integer.decode(t.getText().toString());
        } catch (Exception e) { }
        if (bulbms > 0) {
            // decoding was succesful, we have our parameter, so we run the HDR activity
            parent.activity.prefs.edit().putString("bulbms", String.valueOf(bulbms)).commit();
            parent.activity.startActivity(
                    HDRActivity.createBulbIntent(m, bulbms, parent.activity.createRestoreIntent())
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
