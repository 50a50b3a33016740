/*
 * Shutter button touch handler that turns presses and releases into capture button presses and
 * releases on the activity. Bulb and continuous modes follow one scheme. A down starts a capture
 * if none is busy. While a capture is busy, a second down ends it when hold mode is off; when hold
 * mode is on, lifting the finger ends it. Any other mode presses on down and releases on every
 * other action.
 */
package eu.chainfire.dslrcontroller;

import android.view.MotionEvent;
import android.view.View;

class ShutterTouchListener implements View.OnTouchListener {
    final LiveViewActivity activity;

    ShutterTouchListener(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public boolean onTouch(View view, MotionEvent motionevent)
    {
        // With an overlay shown or no background set, the event is consumed and nothing else
        // happens.
        if(!activity.overlayVisible && view.getBackground() != null)
        {
            boolean pressed;
            // Only ACTION_DOWN counts as pressed; UP, MOVE and CANCEL all count as not pressed.
            if(motionevent.getAction() == MotionEvent.ACTION_DOWN)
                pressed = true;
            else
                pressed = false;
            // When disconnected, events are consumed but ignored.
            if(activity.isConnected())
                if(activity.isBulbMode())
                {
                    if(pressed)
                    {
                        if(!activity.captureBusy)
                        {
                            activity.pressCaptureButton();
                            return true;
                        }
                        if(!activity.bulbButtonHold)
                        {
                            activity.releaseCaptureButton();
                            return true;
                        }
                    } else
                    if(activity.bulbButtonHold)
                    {
                        activity.releaseCaptureButton();
                        return true;
                    }
                } else
                if(activity.continuousShooting)
                {
                    if(pressed)
                    {
                        if(!activity.captureBusy)
                        {
                            activity.pressCaptureButton();
                            return true;
                        }
                        if(!activity.continuousButtonHold)
                        {
                            activity.releaseCaptureButton();
                            return true;
                        }
                    } else
                    if(activity.continuousButtonHold)
                    {
                        activity.releaseCaptureButton();
                        return true;
                    }
                } else
                if(pressed)
                {
                    activity.pressCaptureButton();
                    return true;
                } else
                {
                    // In single-shot mode every non-down event, moves included, sends a release,
                    // so one touch can send several releases.
                    activity.releaseCaptureButton();
                    return true;
                }
        }
        return true;
    }
}
