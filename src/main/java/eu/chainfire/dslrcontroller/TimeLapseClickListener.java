/*
 * Parses the dialog text as milliseconds. If the result is positive, it saves it and replaces the
 * live view screen with TimeLapseActivity, which carries a restore intent. Otherwise it shows an
 * error.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.widget.EditText;

// Button listener for time lapse dialog
class TimeLapseClickListener implements DialogInterface.OnClickListener {
    final LiveViewActivity activity;
    private final EditText input;
    
    TimeLapseClickListener(LiveViewActivity parent, EditText input) {
        this.activity = parent;
        this.input = input;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        int delayms = 0;
        try {
            // Integer.decode treats a leading zero as octal, so "010" gives 8. Empty or
            // non-numeric text throws, leaving delayms at 0, which leads to the error message.
            delayms = Integer.decode(input.getText().toString());
        } catch (Exception e) { }
        if (delayms > 0) {
            // The same "bulbms" key prefills the bulb milliseconds dialog, so this delay shows up
            // there next time.
            activity.prefs.edit().putString("bulbms", String.valueOf(delayms)).commit();
            activity.startActivity(
                    TimeLapseActivity.createLaunchIntent(delayms, activity.createRestoreIntent())
            );
            activity.overridePendingTransition(0, 0);
            activity.finish();
            activity.overridePendingTransition(0, 0);
        } else {
            // value not correctly decoded, give an error message
            activity.showMessage("Invalid number of milliseconds!", null);
        }
    }
}
