/*
 * When connected, marks the capture as aborted, presses the capture button, flags the capture as
 * busy and releases the button, in that order; otherwise it does nothing.
 */
package eu.chainfire.dslrcontroller;

class PreviewStartRunnable implements Runnable {
    final LiveViewActivity activity;

    PreviewStartRunnable(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void run()
    {
        if(activity.isConnected())
        {
            activity.captureAborted = true;
            activity.pressCaptureButton();
            activity.captureBusy = true;
            activity.releaseCaptureButton();
        }
    }
}
