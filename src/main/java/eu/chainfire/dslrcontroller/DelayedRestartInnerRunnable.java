package eu.chainfire.dslrcontroller;

class DelayedRestartInnerRunnable implements Runnable {
    final DelayedRestartRunnable owner;
    
    DelayedRestartInnerRunnable(DelayedRestartRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Runs only once the delete confirmation has been accepted.
        owner.activity.removeSelected();
    }
}
