/*
 * Holds a ReviewActivity and, when run, tells it to show its storage picker; the activity is fixed
 * at construction.
 */
package eu.chainfire.dslrcontroller;

class StoragePickerRunnable implements Runnable {
    final ReviewActivity activity;
    
    StoragePickerRunnable(ReviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Opens the storage picker when posted.
        activity.showStoragePicker();
    }
}
