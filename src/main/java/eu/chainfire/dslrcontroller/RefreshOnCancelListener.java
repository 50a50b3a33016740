/*
 * Bridges a dialog's cancel event back to the live view activity it holds from construction.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Refreshes the activity's controls when the dialog is cancelled.
 */
class RefreshOnCancelListener implements android.content.DialogInterface.OnCancelListener {
    final LiveViewActivity activity;

    RefreshOnCancelListener(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void onCancel(DialogInterface dialoginterface)
    {
        // Android calls this on cancel only, not on a plain dismiss.
        activity.refreshControls();
    }
}
