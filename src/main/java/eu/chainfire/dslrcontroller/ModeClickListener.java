/*
 * Turns the chosen list item into an HDR mode through the modes array. Every mode except 3
 * launches HDRActivity at once. Mode 3 first asks for bulb milliseconds, and
 * BulbDialogClickListener handles that dialog's OK button.
 */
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
        // which indexes modes, so the array order must match the item order, e.g. which 1 with
        // modes {4, 3} selects mode 3.
        int mode = modes[which];
        if (mode != 3) {
            // this mode does not require a parameter
            activity.startActivity(
                    HDRActivity.createHdrIntent(mode, activity.createRestoreIntent())
            );
            // overridePendingTransition(0, 0) around finish turns off the transition animations
            // while this screen is replaced.
            activity.overridePendingTransition(0, 0);
            activity.finish();
            activity.overridePendingTransition(0, 0);
        } else {
            // this mode requires a parameter, we ask the user for more info
            EditText input = new EditText(activity);
            // The field is prefilled with the saved "bulbms" value, or "1000" if none is saved.
            // BulbDialogClickListener writes that value back on OK.
            input.setText(activity.prefs.getString("bulbms", "1000"));
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.selectAll();
            activity.createDialogBuilder(activity)
                    .setView(input)
                    .setTitle("Bulb milliseconds")
                    .setPositiveButton("OK", new BulbDialogClickListener(this, input, mode))
                    .setNegativeButton("Cancel", null)
                    .show()
                    .setCanceledOnTouchOutside(false);
        }
    }
}
