package eu.chainfire.dslrcontroller;

/**
 * Shows the fixed error text and passes onError along to showError as follow-up.
 */
final class HdrErrorRunnable implements Runnable {
    final HDRActivity hdrActivity;
    private final Runnable onError;

    @Override public void run() {
        hdrActivity.showError("An error occurred while shooting.", onError);
    }
    HdrErrorRunnable(HDRActivity activity, Runnable errorCallback) {
        this.hdrActivity = activity;
        this.onError = errorCallback;
    }
}
