/*
 * Opens the activity's review when built with shouldFinish true; when built with false, running it
 * does nothing.
 */
package eu.chainfire.dslrcontroller;

final class HdrFinishRunnable implements Runnable {
    final HDRActivity hdrActivity;
    private final boolean shouldFinish;

    @Override public void run() {
        if (shouldFinish) {
           hdrActivity.startReview();
        }
    }
    HdrFinishRunnable(final HDRActivity hdrActivity0, final boolean shouldFinish0) {
        hdrActivity = hdrActivity0;
        shouldFinish = shouldFinish0;
    }
};
