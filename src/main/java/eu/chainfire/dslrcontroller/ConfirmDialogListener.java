package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Shows the connection warning, whichever button index is passed.
 */
class ConfirmDialogListener implements android.content.DialogInterface.OnClickListener {
    final LiveViewActivity activity;

    ConfirmDialogListener(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        activity.showConnectionWarning();
    }
}
