/*
 * Background task that drives the lens step by step in the direction of its first parameter until
 * it is cancelled or the camera disconnects. Each step also moves the activity's focusPosition
 * counter by one, and the task pauses for focusPullDelay between steps.
 */
package eu.chainfire.dslrcontroller;

import eu.chainfire.libdslr.ParallelAsyncTask;

class FocusPullTask extends ParallelAsyncTask {
    final LiveViewActivity activity;

    FocusPullTask(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    protected Integer doRepeat(Integer params[])
    {
label0:
        {
            int i = params[0];
            while(activity.isConnected()) 
            {
                if(isCancelled())
                {
                    break label0;
                }
                activity.connection.service.driveLens(i);
                // Zero takes the else branch, so it counts as a forward step.
                if(i < 0)
                    activity.focusPosition = activity.focusPosition - 1;
                else
                    activity.focusPosition = activity.focusPosition + 1;
                // This check comes after the drive, so a cancel during the step skips the sleep.
                if(isCancelled())
                {
                    break label0;
                }
                try
                {
                    Thread.sleep(activity.focusPullDelay);
                }
                catch(Exception exception) { }
            }
        }
        return null;
    }

    protected Object doInBackground(Object params[])
    {
        return doRepeat((Integer[])params);
    }
}
