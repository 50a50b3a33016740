package eu.chainfire.libdslr;

/**
 * Finishes an Activity, exits PTPService, and exits application
 */
class ExitActivityRunnable implements Runnable {
    final PTPActivity activity;

    ExitActivityRunnable(PTPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
        PTPService.stop(activity);
        // Ends the process after the service is stopped, so nothing runs after this call.
        System.exit(0);
    }
}
