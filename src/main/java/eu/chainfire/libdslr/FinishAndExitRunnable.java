/*
 * Shutdown step that finishes the given target Activity, stops PTPService with the PTPActivity as
 * context, then ends the process; an exception in any step is logged and the later steps are
 * skipped.
 */
package eu.chainfire.libdslr;

import android.app.Activity;

/**
 * Finishes an Activity, stops PTPService and exits application
 */
class FinishAndExitRunnable implements Runnable {
    final PTPActivity activity;
    private final Activity finishTarget;

    FinishAndExitRunnable(PTPActivity activity, Activity finishTarget) {
        this.activity = activity;
        this.finishTarget = finishTarget;
    }

    @Override
    public void run() {
        try {
            finishTarget.finish();
            PTPService.stop(activity);
            System.exit(0);
        } catch (Exception e) {
            PtpDeviceDetector.logException(e);
        }
    }        
}
