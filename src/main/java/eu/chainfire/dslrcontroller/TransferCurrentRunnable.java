/*
 * Transfers only the selected entry, wrapped in a one-element array, with the flag false; a null
 * selection is passed on as is.
 */
package eu.chainfire.dslrcontroller;

class TransferCurrentRunnable implements Runnable {
    final ReviewActivity activity;
    
    TransferCurrentRunnable(ReviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.transferItems(new ReviewEntry[] { this.activity.selectedItem }, false);
    }
}
