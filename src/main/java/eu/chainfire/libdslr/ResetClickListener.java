/*
 * Dialog button handler that resets the activity's registered connection, closes the current
 * dialog and starts a reconnect for the owning ConnectTask. It leaves the task's confirmed and
 * cancelled flags untouched.
 */
package eu.chainfire.libdslr;

import android.content.DialogInterface;

class ResetClickListener implements DialogInterface.OnClickListener {

    final ConnectTask owner;

    ResetClickListener(ConnectTask owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        ConnectionRegistry.getConnection(this.owner.activity, null).reset();
        PTPActivity.dismissCurrentDialog(this.owner.activity);
        ConnectTask.reconnect(this.owner);
    }
}
