/*
 * On each finger-down, toggles the activity's review info display; returning false leaves the
 * event unconsumed, so other handlers still receive it.
 */
package eu.chainfire.dslrcontroller;

import android.view.MotionEvent;
import android.view.View;

class InfoTouchListener implements View.OnTouchListener {
    final ReviewActivity activity;
    
    InfoTouchListener(ReviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.activity.setReviewInfo(!this.activity.reviewInfo, true);
        }
        return false;
    }
}
