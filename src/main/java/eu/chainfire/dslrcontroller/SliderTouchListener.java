/*
 * Swipe handler for three value strips: exposure compensation, bracketing and flash compensation.
 * The first event of a gesture records the start x and the strip's current index in this
 * listener's fields. Each later event turns the offset from that start into whole steps, clamps
 * the new index into the value array and redraws the selector overlay. On release the chosen value
 * is sent to the camera as a device property, and the start is cleared for the next gesture.
 */
package eu.chainfire.dslrcontroller;

import android.view.MotionEvent;
import android.view.View;

import eu.chainfire.libdslr.ValueFormatter;

class SliderTouchListener implements View.OnTouchListener {
    final LiveViewActivity activity;
    /**
     * A negative startX marks that no gesture is in progress.
     */
    private float startX;
    private int startIndex;

    SliderTouchListener(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
        startX = -1F;
        startIndex = -1;
    }

    public boolean onTouch(View view, MotionEvent motionevent)
    {
        if(startX < 0.0F)
        {
            startX = motionevent.getX();
            if(view == activity.expCompSwypeText)
                startIndex = activity.expCompIndex;
            else
            if(view == activity.bracketSwypeText)
                startIndex = activity.bracketIndex;
            else
            if(view == activity.flashCompSwypeText)
                startIndex = activity.flashCompIndex;
        } else
        {
            int i = view.getWidth();
            if(view == activity.expCompSwypeText)
            {
                int count = activity.expCompValues.length;
                // The strip width is split into one slot per value. A 300-pixel strip with 10
                // values gives 30 px steps, so moving 95 px right is 3 steps; the cast truncates
                // toward zero, so -95 px is -3.
                i /= count;
                int steps = (int)((motionevent.getX() - startX) / (float)i);
                // The index is clamped to the array: from index 8 of 10, +3 steps gives 9.
                activity.expCompIndex = Math.max(0, Math.min(count - 1, startIndex + steps));
                // The overlay shows both exposure compensation and bracket, using 0 for whichever
                // one is disabled.
                activity.setOverlayImage(activity.expCompSelectorImage, activity.expCompEnabled, (activity.expCompEnabled ? ValueFormatter.decodeExposureStep(activity.expCompValues[activity.expCompIndex]) : 0F), activity.bracketEnabled, (activity.bracketEnabled ? ValueFormatter.decodeExposureStep(activity.bracketValues[activity.bracketIndex]) : 0F), -1);
            } else
            if(view == activity.bracketSwypeText)
            {
                int count = activity.bracketValues.length;
                i /= count;
                int steps = (int)((motionevent.getX() - startX) / (float)i);
                activity.bracketIndex = Math.max(0, Math.min(count - 1, startIndex + steps));
                activity.setOverlayImage(activity.expCompSelectorImage, activity.expCompEnabled, (activity.expCompEnabled ? ValueFormatter.decodeExposureStep(activity.expCompValues[activity.expCompIndex]) : 0F), activity.bracketEnabled, (activity.bracketEnabled ? ValueFormatter.decodeExposureStep(activity.bracketValues[activity.bracketIndex]) : 0F), -1);
            } else
            if(view == activity.flashCompSwypeText)
            {
                int count = activity.flashCompValues.length;
                int stepWidth = i / count;
                int steps = (int)((motionevent.getX() - startX) / (float)stepWidth);
                activity.flashCompIndex = Math.max(0, Math.min(count - 1, startIndex + steps));
                // The flash strip redraws its own selector with the flash value only and no
                // bracket.
                activity.setOverlayImage(activity.flashCompSelectorImage, activity.flashCompEnabled, ValueFormatter.decodeExposureStep(activity.flashCompValues[activity.flashCompIndex]), false, 0.0F, -1);
            }
            // The start point is kept for the whole gesture, so the index is measured from the
            // first touch rather than cumulatively. On release the chosen value goes to the camera.
            if(motionevent.getAction() == MotionEvent.ACTION_UP)
            {
                // Clearing the start makes the next event begin a new gesture.
                startX = -1F;
                // Each strip writes its own property code; the raw array entry is sent, not the
                // decoded step.
                if(view == activity.expCompSwypeText)
                    activity.connection.service.setProperty(0xD104L, activity.expCompValues[activity.expCompIndex]);
                else
                if(view == activity.bracketSwypeText)
                    activity.connection.service.setProperty(0xD1D9L, activity.bracketValues[activity.bracketIndex]);
                else
                if(view == activity.flashCompSwypeText)
                    activity.connection.service.setProperty(0xD1DFL, activity.flashCompValues[activity.flashCompIndex]);
            }
        }
        return true;
    }
}
