/*
 * Starts a FocusPullTask with a signed step on press, and cancels and clears it on release or
 * cancel. The running task is kept in activity.focusPullTask so a later event can reach it.
 */
package eu.chainfire.dslrcontroller;

import android.view.MotionEvent;
import android.view.View;

// On touch send focus increase or decrease commands
// as long as touch is held
class FocusPullTouchListener implements View.OnTouchListener {
    final LiveViewActivity activity;

    FocusPullTouchListener(LiveViewActivity parent) {
    	activity = parent;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
        	// A task left over from an earlier press is stopped before the new one replaces it.
        	if(activity.focusPullTask != null) {
        		activity.focusPullTask.cancel(false);
        	}
            activity.focusPullTask = new FocusPullTask(activity);
            // With focusStep 10, pullBackwardImage passes -10 and any other view passes 10.
            activity.focusPullTask.executeParallel((Object[]) new Integer[] { (v == activity.pullBackwardImage ? -activity.focusStep : activity.focusStep) });
        } else if ((e.getAction() == MotionEvent.ACTION_UP) || (e.getAction() == MotionEvent.ACTION_CANCEL)) {
        	if(activity.focusPullTask != null) {
        		activity.focusPullTask.cancel(false);
        	}
            activity.focusPullTask = null;
        }
        // Returning false leaves the event unconsumed.
        return false;
    }
}
