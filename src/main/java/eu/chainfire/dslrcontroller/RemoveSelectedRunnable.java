package eu.chainfire.dslrcontroller;

class RemoveSelectedRunnable implements Runnable {
    final DeleteCurrentRunnable owner;
    
    RemoveSelectedRunnable(DeleteCurrentRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Runs only once the delete confirmation has been accepted.
        owner.activity.removeSelected();
    }
}
