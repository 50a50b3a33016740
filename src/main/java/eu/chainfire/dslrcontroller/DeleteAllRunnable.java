/*
 * Confirmed delete-all action: reaches the activity through the listener's prompt owner and
 * deletes every item the adapter holds when it runs.
 */
package eu.chainfire.dslrcontroller;

class DeleteAllRunnable implements Runnable {
    final DeleteAllListener owner;
    
    DeleteAllRunnable(DeleteAllListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.activity.deleteItems(owner.owner.activity.adapter.getAllItems());
    }
}
