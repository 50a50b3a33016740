package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

//HDR mode click listener
class ModeClickListener implements DialogInterface.OnClickListener {
    final LiveViewActivity activity;
    private final int[] modes;
    
    ModeClickListener(LiveViewActivity parent, int[] modes) {
        activity = parent;
        this.modes = modes;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes modes, so the array must follow the dialog's item order.
        int m = modes[which];
        if (m != 3) {
            // this mode does not require a parameter
            activity.startActivity(
                    HDRActivity.createHdrIntent(m, activity.createRestoreIntent())
            );
            // Transitions are disabled both before and after finish, so neither activity animates.
            activity.overridePendingTransition(0, 0);
            activity.finish();
            activity.overridePendingTransition(0, 0);
        } else {
            // this mode requires a parameter, we ask the user for more info
            EditText t = new EditText(activity);
            // Pre-filled with the last saved bulb length, or 1000 if none; numeric input only.
            t.setText(activity.prefs.getString("bulbms", "1000"));
            t.setInputType(InputType.TYPE_CLASS_NUMBER);
            t.selectAll();
            activity.createDialogBuilder(activity)
                    .setView(t)
                    .setTitle("Bulb milliseconds")
                    .setPositiveButton("OK", new BulbDialogClickListener(this, t, m))
                    .setNegativeButton("Cancel", null)
                    .show()
                    .setCanceledOnTouchOutside(false);
        }
    }
}
