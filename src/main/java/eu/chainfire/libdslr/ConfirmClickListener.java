/*
 * Positive-button handler for a ConnectTask prompt. It marks the task confirmed, closes the
 * current dialog, releases any thread waiting on the answer latch and then starts a reconnect.
 */
package eu.chainfire.libdslr;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final ConnectTask owner;

    ConfirmClickListener(ConnectTask owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.owner.confirmed = true;
        PTPActivity.dismissCurrentDialog(this.owner.activity);
        if (this.owner.answerLatch != null) this.owner.answerLatch.countDown();
        ConnectTask.reconnect(this.owner);
    }
}
