package eu.chainfire.dslrcontroller;

import android.view.MotionEvent;
import android.view.View;

// On touch send focus increase or decrease commands
// as long as touch is held
class ButtonTouchListener implements View.OnTouchListener {
    final LiveViewActivity activity;

    ButtonTouchListener(LiveViewActivity parent) {
    	activity = parent;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Any repeat already running is cancelled first, so only one runs at a time. The backward
        // image repeats with the negated focus step.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
        	if(activity.expCompState != null) {
        		activity.expCompState.cancel(false);
        	}
            activity.expCompState = new RepeatTask(activity);
            activity.expCompState.executeParallel((Object[]) new Integer[] { (v == activity.pullBackwardImage ? -activity.focusStep : activity.focusStep) });
        } else if ((e.getAction() == MotionEvent.ACTION_UP) || (e.getAction() == MotionEvent.ACTION_CANCEL)) {
        	if(activity.expCompState != null) {
        		activity.expCompState.cancel(false);
        	}
            activity.expCompState = null;
        }
        // Returning false leaves the event to the view's other handlers.
        return false;
    }
}
