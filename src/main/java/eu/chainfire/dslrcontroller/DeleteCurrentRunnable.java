/*
 * Asks to confirm deleting one item; on confirm, RemoveSelectedRunnable makes the activity remove
 * its selected entry.
 */
package eu.chainfire.dslrcontroller;

class DeleteCurrentRunnable implements Runnable {
    final ReviewActivity activity;
    
    DeleteCurrentRunnable(ReviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.confirmDelete(1, new RemoveSelectedRunnable(this));
    }
}
