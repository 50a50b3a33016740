/*
 * Dialog button handler that runs the activity's memory limit check on any click, whichever button
 * was pressed.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class CheckMemoryListener implements android.content.DialogInterface.OnClickListener {
    final LiveViewActivity activity;

    CheckMemoryListener(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        activity.checkMemoryLimit();
    }
}
