package eu.chainfire.dslrcontroller;

/**
 * Calls the activity's applyNightMode each time it runs.
 */
class NightModeRunnable implements Runnable {
    final LiveViewActivity activity;

    NightModeRunnable(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void run()
    {
        activity.applyNightMode();
    }
}
