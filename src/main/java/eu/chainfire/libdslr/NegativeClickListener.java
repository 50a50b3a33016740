/*
 * Negative-button handler for a ConnectTask prompt. It marks the task cancelled and releases any
 * thread waiting on the answer latch. Unlike the confirm handler, it neither calls
 * dismissCurrentDialog nor reconnects.
 */
package eu.chainfire.libdslr;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
    final ConnectTask owner;

    NegativeClickListener(ConnectTask owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.owner.cancelled = true;
        if (this.owner.answerLatch != null) this.owner.answerLatch.countDown();
    }
}
