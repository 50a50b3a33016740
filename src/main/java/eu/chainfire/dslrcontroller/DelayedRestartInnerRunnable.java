package eu.chainfire.dslrcontroller;

class DelayedRestartInnerRunnable implements Runnable {
    final DeleteCurrentRunnable owner;
    
    DelayedRestartInnerRunnable(DeleteCurrentRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Runs only once the delete confirmation has been accepted.
        owner.activity.removeSelected();
    }
}
