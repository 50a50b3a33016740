/*
 * Timer callback that runs on the Timer's own thread, so it posts ExposureToggleRunnable to the
 * activity's handler instead of touching views.
 */
package eu.chainfire.dslrcontroller;

import java.util.TimerTask;

class ExposureToggleTask extends TimerTask {
    final ReviewActivity activity;
    
    ExposureToggleTask(ReviewActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        this.activity.handler.post(new ExposureToggleRunnable(this));
    }
}
