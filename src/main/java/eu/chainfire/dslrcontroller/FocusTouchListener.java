/*
 * Turns touches on the live view into focus commands sent through the activity's connection
 * service. Gesture state lives in shared activity fields: an unlocked press in live view stamps
 * touchDownTime, a move more than 500 ms later sets touchHeld, and the release either acts as a
 * tap or finishes a hold, then resets both. While a hold lasts, each event maps the touch from
 * view to preview to sensor coordinates. Depending on AF mode, it then either picks a cached focus
 * region or moves the zoom frame and, in MF mode, marks the nearest focus area. Outside fullscreen
 * the touch point is always stored as focusX and focusY.
 */
package eu.chainfire.dslrcontroller;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import eu.chainfire.libdslr.FocusState;

/**
 * Touch handler for the live view. In fullscreen a release brings the controls back. Otherwise a tap
 * drives autofocus or a manual focus tap, and a press-and-hold moves or selects focus areas.
 */
class FocusTouchListener implements View.OnTouchListener {
    final LiveViewActivity activity;

    FocusTouchListener(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    /**
     * Always returns true, so the view consumes every event it receives.
     */
    public boolean onTouch(View view, MotionEvent motionevent)
    {
        // In fullscreen no focus work happens; only ACTION_UP has an effect, and it leaves
        // fullscreen.
        if(activity.fullscreen)
        {
            if(motionevent.getAction() == MotionEvent.ACTION_UP)
                activity.setFullscreen(false);
        } else
        {
            float x;
            // A null event falls back to the stored focus point. The action branches below are
            // then skipped, but the hold mapping can still run with that point.
            if(motionevent != null)
                x = motionevent.getX();
            else
                x = activity.focusX;
            float y;
            if(motionevent != null)
                y = motionevent.getY();
            else
                y = activity.focusY;
            activity.focusX = x;
            activity.focusY = y;
            // While an overlay is shown or the camera is disconnected nothing is sent, though the
            // point above has already been stored.
            if(!activity.overlayVisible && activity.isConnected())
            {
                if(motionevent != null)
                {
                    if(motionevent.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        // A press starts a gesture only in live view with focus unlocked;
                        // otherwise touchDownTime keeps its previous value, which is 0 after any
                        // release.
                        if(activity.liveViewActive && !activity.focusLocked)
                        {
                            activity.touchDownTime = SystemClock.uptimeMillis();
                            activity.touchHeld = false;
                            // In MF mode a new press clears the selected area index and, unless
                            // the state is already Focus, marks focus as held.
                            if(activity.mfModeOn)
                            {
                                activity.focusedAreaIndex = -1;
                                if(activity.focusState != FocusState.Focus)
                                    activity.setFocusHeld(true);
                            }
                        }
                    } else
                    if(motionevent.getAction() == MotionEvent.ACTION_UP)
                    {
                        // A release without touchHeld set is treated as a tap.
                        if(!activity.touchHeld)
                        {
                            if(activity.afEnabled)
                            {
                                // Tap choice: manual focus without remote manual triggers
                                // autofocus. If not focusing and focus is unlocked or its state is
                                // None, a half press starts and the step indicator is shown.
                                // Otherwise the half press ends.
                                if(activity.manualFocus && !activity.remoteManual)
                                {
                                    activity.connection.service.triggerAutoFocus();
                                } else
                                if(!activity.focusing && (!activity.focusLocked || activity.focusState == FocusState.None) && !activity.remoteManual)
                                {
                                    activity.connection.service.beginHalfPress();
                                    activity.setFocusStepIndicator(activity.focusStep);
                                } else
                                {
                                    activity.connection.service.endHalfPress();
                                }
                            }
                        } else
                        if(activity.liveViewActive && activity.mfModeOn && activity.focusState != FocusState.Focus && activity.focusedAreaIndex >= 0 && !activity.connection.service.selectFocusArea(activity.focusedAreaIndex))
                        {
                            // After an MF hold, an area the service refuses to select releases the
                            // held focus state.
                            activity.setFocusHeld(false);
                        }
                        // Every release resets the gesture so the next press starts fresh.
                        activity.touchHeld = false;
                        activity.touchDownTime = 0L;
                        activity.focusedAreaIndex = -1;
                    } else
                    if(motionevent.getAction() == MotionEvent.ACTION_MOVE && activity.liveViewActive && activity.touchDownTime > 0L && !activity.touchHeld && !activity.focusLocked)
                    {
                        // A hold is recognised only on a move more than 500 ms after the press. A
                        // move at 520 ms sets touchHeld; one at 480 ms leaves it false, and the
                        // next move is checked again.
                        activity.touchHeld = SystemClock.uptimeMillis() - activity.touchDownTime > 500L;
                    }
                }
                // This runs on every event once the hold is recognised, so the focus target
                // follows the finger while it moves.
                if(!activity.focusLocked && activity.liveViewActive && activity.touchHeld && activity.touchDownTime > 0L && activity.focusFrameRect != null)
                {
                    // Map the touch point from view coordinates to preview coordinates
                    float px;
                    float py;
                    // With fitCenter the preview is scaled by fitScale and centred. A 640
                    // preview at zoom 2 in a 1000 view gives offset -140, so x 360 maps to (360 +
                    // 140) / 2 = 250.
                    if(activity.fitCenter)
                    {
                        int scaledWidth = (int)(activity.previewWidth * activity.fitScale);
                        int scaledHeight = (int)(activity.previewHeight * activity.fitScale);
                        float offsetX = x - (activity.viewWidth - scaledWidth) / 2;
                        float offsetY = y - (activity.viewHeight - scaledHeight) / 2;
                        px = offsetX / activity.fitScale;
                        py = offsetY / activity.fitScale;
                    } else
                    {
                        // Without fitCenter the preview is drawn unscaled and centred, so only the
                        // centring offset is removed. A 640 preview in a 1000 view shifts x by
                        // 180.
                        px = x - (activity.viewWidth - activity.previewWidth) / 2;
                        py = y - (activity.viewHeight - activity.previewHeight) / 2;
                    }
                    // Mirroring flips the point within the preview: with preview width 640, x 100
                    // becomes 540.
                    float mx = activity.mirrorHorizontal ? activity.previewWidth - px : px;
                    float my = activity.mirrorVertical ? activity.previewHeight - py : py;
                    // Then from preview coordinates to sensor coordinates
                    int areaWidth = activity.previewRect.right - activity.previewRect.left;
                    int areaHeight = activity.previewRect.bottom - activity.previewRect.top;
                    // The preview covers previewRect on the sensor, so the point is scaled by that
                    // rectangle's size and shifted by its origin. With left 1000, width 2000 and
                    // preview width 640, mx 320 maps to 320 * 2000 / 640 + 1000 = 2000.
                    int sx = (int)(mx * areaWidth / activity.previewWidth) + activity.previewRect.left;
                    int dy = (int)(my * areaHeight / activity.previewHeight);
                    int sy = activity.previewRect.top + dy;
                    // In AF mode without live view zoom, the first cached region containing the
                    // point becomes the focus area. If none contains it, nothing is sent.
                    if(activity.afModeOn)
                    {
                        if(activity.liveViewZoom == 1 && activity.focusAreasCache != null)
                        {
                            for(int j = 0; j < activity.focusAreasCache.length; j++)
                            {
                                if(activity.focusAreasCache[j].bounds.contains(sx, sy))
                                {
                                    activity.connection.service.setPreviewRect(activity.focusAreasCache[j].bounds);
                                    break;
                                }
                            }
                        }
                    } else
                    {
                        // Outside AF mode the focus frame is centred on the point and clamped
                        // inside the frame. With a 200-wide focus frame and frameWidth 6000, sx 50
                        // gives left -50, clamped to 0, and sx 5950 gives 5850, clamped to 5800.
                        int left = sx - (activity.focusFrameRect.right - activity.focusFrameRect.left) / 2;
                        int top = sy - (activity.focusFrameRect.bottom - activity.focusFrameRect.top) / 2;
                        int clampedLeft = Math.min(Math.max(left, 0), activity.frameWidth - (activity.focusFrameRect.right - activity.focusFrameRect.left));
                        int clampedTop = Math.min(Math.max(top, 0), activity.frameHeight - (activity.focusFrameRect.bottom - activity.focusFrameRect.top));
                        activity.connection.service.setZoomPosition(clampedLeft, clampedTop);
                        if(activity.mfModeOn && activity.liveViewZoom == 1 && activity.focusAreas != null && activity.focusAreas.length > 0)
                        {
                            // Select the focus area whose center is nearest to the touch point
                            double distances[] = new double[activity.focusAreas.length];
                            for(int j = 0; j < activity.focusAreas.length; j++)
                            {
                                int cx = (activity.focusAreas[j].bounds.left + activity.focusAreas[j].bounds.right) >> 1;
                                int cy = (activity.focusAreas[j].bounds.top + activity.focusAreas[j].bounds.bottom) >> 1;
                                distances[j] = Math.sqrt((sx - cx) * (sx - cx) + (sy - cy) * (sy - cy));
                            }
                            // The search starts at the preview area's width plus height, so an
                            // area wins only if it is closer than that. If none is, nearest stays
                            // -1 and every area is set to None.
                            double d = areaWidth + areaHeight;
                            int nearest = -1;
                            for(int j = 0; j < distances.length; j++)
                            {
                                // Strict less-than keeps the first of several equally near areas.
                                if(distances[j] < d)
                                {
                                    d = distances[j];
                                    nearest = j;
                                }
                            }
                            for(int j = 0; j < activity.focusAreas.length; j++)
                            {
                                if(j == nearest)
                                    activity.focusAreas[j].state = FocusState.Focus;
                                else
                                    activity.focusAreas[j].state = FocusState.None;
                            }
                            // On release, this index is passed to selectFocusArea.
                            activity.focusedAreaIndex = nearest;
                        }
                    }
                    // With live view zoomed in, the hold ends after one move. The area is
                    // then not moved again until the next press.
                    if(activity.liveViewZoom > 1)
                        activity.touchDownTime = 0L;
                }
            }
        }
        return true;
    }
}
