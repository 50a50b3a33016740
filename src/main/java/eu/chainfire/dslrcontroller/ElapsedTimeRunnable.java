package eu.chainfire.dslrcontroller;

class ElapsedTimeRunnable implements Runnable {
    final LiveViewActivity activity;

    ElapsedTimeRunnable(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    /**
     * Reposts itself every 250 ms only while a capture is busy. Elapsed seconds are shown only
     * from 7 onward.
     */
    public void run()
    {
        if(!activity.captureBusy)
            return;
        activity.handler.postDelayed(this, 250L);
        int i = (int)((System.currentTimeMillis() - activity.captureStartTime) / 1000L);
        if(i >= 7)
            activity.updateElapsedTime(-1, i);
    }
}
