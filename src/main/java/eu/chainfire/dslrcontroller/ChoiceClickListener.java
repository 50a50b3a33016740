/*
 * Runs the action behind a clicked dialog row; the list holds Runnables in the same order as the
 * dialog's rows, so index which selects the action.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import java.util.ArrayList;

class ChoiceClickListener implements DialogInterface.OnClickListener {
    final ReviewActivity activity;
    private final ArrayList choices;
    
    ChoiceClickListener(ReviewActivity activity, ArrayList choices) {
        this.activity = activity;
        this.choices = choices;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((Runnable)this.choices.get(which)).run();
    }
}
