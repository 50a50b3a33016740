/*
 * Dialog button handler that finishes the live view activity on any click, whichever button was
 * pressed.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class FinishDialogListener implements android.content.DialogInterface.OnClickListener {
    final LiveViewActivity activity;

    FinishDialogListener(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        activity.finish();
    }
}
