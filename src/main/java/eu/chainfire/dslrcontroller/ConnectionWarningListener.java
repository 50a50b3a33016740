/*
 * Links one dialog to another: any click here opens the live view screen's message that the camera
 * is also connected to another device.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Shows the connection warning, whichever button index is passed.
 */
class ConnectionWarningListener implements android.content.DialogInterface.OnClickListener {
    final LiveViewActivity activity;

    ConnectionWarningListener(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        activity.showConnectionWarning();
    }
}
