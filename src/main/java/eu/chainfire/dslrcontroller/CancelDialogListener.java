/*
 * Dialog button handler that asks the live view activity to refresh its controls on any click,
 * whichever button was pressed.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class CancelDialogListener implements android.content.DialogInterface.OnClickListener {
    final LiveViewActivity activity;

    CancelDialogListener(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        activity.refreshControls();
    }
}
