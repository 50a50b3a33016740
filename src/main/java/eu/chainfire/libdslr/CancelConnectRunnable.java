/*
 * Marks a ConnectTask as finished and cancelled, then releases the thread waiting on its answer
 * latch.
 */
package eu.chainfire.libdslr;

class CancelConnectRunnable implements Runnable {
    final ConnectTask owner;

    CancelConnectRunnable(ConnectTask owner) {
        this.owner = owner;
    }

    public void run() {
        this.owner.activityAlive = this.owner.activity.alive;
        this.owner.finished = true;
        this.owner.cancelled = true;
        // The latch is null until connect starts an attempt.
        if (this.owner.answerLatch != null) this.owner.answerLatch.countDown();
    }
}
