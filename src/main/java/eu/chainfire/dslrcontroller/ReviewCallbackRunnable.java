package eu.chainfire.dslrcontroller;

class ReviewCallbackRunnable implements Runnable {
    final ReviewActivity activity;
    
    ReviewCallbackRunnable(ReviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Opens the storage picker when posted.
        activity.showStoragePicker();
    }
}
