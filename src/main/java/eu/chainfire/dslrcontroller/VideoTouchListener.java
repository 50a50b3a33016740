/*
 * Video button touch handler. While connected, with no overlay shown and a background set, a down
 * press toggles recording: it stops if the activity is holding a capture and starts otherwise. If
 * the storage location is not CAMERA, it shows a message instead. Every event is consumed.
 */
package eu.chainfire.dslrcontroller;

import android.view.MotionEvent;
import android.view.View;

import eu.chainfire.libdslr.ConnectionMode;

class VideoTouchListener implements View.OnTouchListener {
    final LiveViewActivity activity;

    VideoTouchListener(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public boolean onTouch(View view, MotionEvent motionevent)
    {
        if(!activity.overlayVisible && view.getBackground() != null)
        {
            boolean pressed;
            if(motionevent.getAction() == MotionEvent.ACTION_DOWN)
                pressed = true;
            else
                pressed = false;
            if(activity.isConnected() && pressed)
            {
                if(activity.storageLocation != ConnectionMode.CAMERA)
                    activity.showMessage("Video recording does not work when the storage location is not set to camera only", null);
                else
                if(activity.holdingCapture)
                    activity.stopVideoRecording();
                else
                    activity.startVideoRecording();
            }
        }
        return true;
    }
}
