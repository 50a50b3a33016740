package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Calls checkMemoryLimit on the activity, regardless of which button was pressed.
 */
class ActionDialogListener implements android.content.DialogInterface.OnClickListener {
    final LiveViewActivity activity;

    ActionDialogListener(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        activity.checkMemoryLimit();
    }
}
