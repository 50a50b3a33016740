/*
 * Shows the fixed shooting error message on the activity, with no follow-up action.
 */
package eu.chainfire.dslrcontroller;

final class HdrSimpleErrorRunnable implements Runnable {
    final HDRActivity hdrActivity;

    @Override public void run() {
        hdrActivity.showMessage("An error occurred while shooting.", null);
    }
    HdrSimpleErrorRunnable(HDRActivity activity) {
        this.hdrActivity = activity;
    }
}
