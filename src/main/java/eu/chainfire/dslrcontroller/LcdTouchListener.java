/*
 * ControlLongClickListener installs this after setting property 53682 to 1. On finger release it
 * writes 0 back and removes itself, so the property stays set only while pressed.
 */
package eu.chainfire.dslrcontroller;

import android.view.MotionEvent;
import android.view.View;

class LcdTouchListener implements View.OnTouchListener {
    final ControlLongClickListener parent;

    LcdTouchListener(ControlLongClickListener parent) {
        this.parent = parent;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
            // when touch is released, reset property 53682
            parent.activity.connection.service.setProperty(53682L, 0L);
            // remove touch listener
            v.setOnTouchListener(null);
        }
        return false;
    }
}
