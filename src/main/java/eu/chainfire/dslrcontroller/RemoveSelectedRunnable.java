package eu.chainfire.dslrcontroller;

class RemoveSelectedRunnable implements Runnable {
    final DelayedRestartRunnable owner;
    
    RemoveSelectedRunnable(DelayedRestartRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Runs only once the delete confirmation has been accepted.
        owner.activity.removeSelected();
    }
}
