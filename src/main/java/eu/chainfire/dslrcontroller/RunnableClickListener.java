/*
 * Dialog button handler that runs the Runnable given at construction on any click. A null runnable
 * throws NullPointerException when the button is clicked.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class RunnableClickListener implements android.content.DialogInterface.OnClickListener {
    final LiveViewActivity activity;
    private final Runnable r;

    RunnableClickListener(LiveViewActivity liveviewactivity, Runnable runnable)
    {
        super();
        activity = liveviewactivity;
        r = runnable;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        r.run();
    }
}
