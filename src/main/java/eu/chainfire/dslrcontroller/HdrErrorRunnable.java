package eu.chainfire.dslrcontroller;

/**
 * Shows the fixed error text and passes onError along to showMessage as follow-up.
 */
final class HdrErrorRunnable implements Runnable {
    final HDRActivity hdrActivity;
    private final Runnable onError;

    @Override public void run() {
        hdrActivity.showMessage("An error occurred while shooting.", onError);
    }
    HdrErrorRunnable(HDRActivity activity, Runnable errorCallback) {
        this.hdrActivity = activity;
        this.onError = errorCallback;
    }
}
