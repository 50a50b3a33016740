/*
 * Cancel handler for a ConnectTask dialog. It flags the task as cancelled before counting down the
 * answer latch, so a thread woken from the latch sees the flag already set.
 */
package eu.chainfire.libdslr;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final ConnectTask owner;

    DialogCancelListener(ConnectTask owner) {
        this.owner = owner;
    }

    public void onCancel(DialogInterface dialog) {
        this.owner.cancelled = true;
        if (this.owner.answerLatch != null) this.owner.answerLatch.countDown();
    }
}
