/*
 * Ticker that re-posts itself every 250 ms while a capture is busy and stops once it is not. From
 * seven whole elapsed seconds on, it passes them to the activity with -1 as the first argument.
 */
package eu.chainfire.dslrcontroller;

class ElapsedTimeRunnable implements Runnable {
    final LiveViewActivity activity;

    ElapsedTimeRunnable(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void run()
    {
        if(!activity.captureBusy)
            return;
        activity.handler.postDelayed(this, 250L);
        int seconds = (int)((System.currentTimeMillis() - activity.captureStartTime) / 1000L);
        if(seconds >= 7)
            activity.updateElapsedTime(-1, seconds);
    }
}
