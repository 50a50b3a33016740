/*
 * Runnable whose run does nothing; it only holds the activity reference.
 */
package eu.chainfire.dslrcontroller;

class NoOpRunnable implements Runnable {
    final LiveViewActivity activity;

    NoOpRunnable(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void run()
    {
    }
}
