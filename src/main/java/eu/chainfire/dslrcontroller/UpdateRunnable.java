package eu.chainfire.dslrcontroller;

/**
 * Calls the activity's overlayColorLight each time it runs.
 */
class UpdateRunnable implements Runnable {
    final LiveViewActivity activity;

    UpdateRunnable(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void run()
    {
        activity.overlayColorLight();
    }
}
