package eu.chainfire.libdslr;

class ActivityReadyRunnable implements Runnable {
    final ConnectTask owner;

    ActivityReadyRunnable(ConnectTask owner) {
        this.owner = owner;
    }

    public void run() {
        this.owner.activityAlive = this.owner.activity.alive;
        this.owner.finished = true;
        this.owner.cancelled = true;
        if (this.owner.answerLatch != null) this.owner.answerLatch.countDown();
    }
}
