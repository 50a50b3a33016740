/*
 * Keeps a boolean array in step with a multi-choice dialog: each tick or untick writes the new
 * state into the slot for that item.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class ChoiceCheckListener implements DialogInterface.OnMultiChoiceClickListener {
    final ReviewActivity activity;
    private final boolean[] checked;
    
    ChoiceCheckListener(ReviewActivity activity, boolean[] checked) {
        this.activity = activity;
        this.checked = checked;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // The array is shared with the code that built the dialog, so confirm handlers read these
        // writes; which must be within its bounds.
        this.checked[which] = isChecked;
    }
}
