/*
 * Deletes a fixed set of entries through the activity when run; the array is captured at
 * construction and not re-read from the adapter.
 */
package eu.chainfire.dslrcontroller;

class DeleteEntriesRunnable implements Runnable {
    final ReviewActivity activity;
    private final ReviewEntry[] items;
    
    DeleteEntriesRunnable(ReviewActivity activity, ReviewEntry[] items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void run() {
        this.activity.deleteItems(items);
    }
}
