/*
 * Turns touch events on the review image into swipe callbacks, panning and pinch zoom by writing
 * straight into the ReviewImageView's fields. ACTION_DOWN snapshots the touch point, focus and
 * zoom. Later MOVE events compute from those snapshots rather than adding up deltas. UP decides
 * between a tap that resets the view and a swipe, then returns to MODE_IDLE.
 */
package eu.chainfire.dslrcontroller;

import android.view.MotionEvent;
import android.view.View;

/**
 * One finger swipes at zoom 1 or drags when zoomed. Two fingers set MODE_PINCH, which scales zoom.
 */
class ImageTouchListener implements View.OnTouchListener {
    final ReviewImageView view;

    ImageTouchListener(ReviewImageView view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking strips the pointer index bits, so a second finger's down and up events match
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                view.touchStart.set(event.getX(), event.getY());
                view.startFocus.set(view.focus.x, view.focus.y);
                view.startZoom = view.zoom;

                // At zoom 1 or below, a one-finger gesture is read as a swipe; above it, as a
                // drag.
                if (view.zoom > 1.0f) {
                    view.mode = ReviewImageView.MODE_DRAG;
                } else {
                    view.mode = ReviewImageView.MODE_SWIPE;
                }

                view.redraw(false);
                break;

            case MotionEvent.ACTION_UP:
                int xDiff = (int)Math.abs(event.getX() - view.touchStart.x);
                int yDiff = (int)Math.abs(event.getY() - view.touchStart.y);
                if (view.mode == ReviewImageView.MODE_DRAG) {
                    // A drag that moved under 15 px on both axes counts as a tap. For example,
                    // moving 10 px across and 4 px down resets the view, while 20 px across does
                    // not.
                    if ((xDiff < 15) && (yDiff < 15) && (view.image != null)) {
                        // Reset zoom/pan
                        view.focus.x = view.image.getWidth() / 2;
                        view.focus.y = view.image.getHeight() / 2;
                        view.zoom = 1.0f;
                    }
                } else if (view.mode == ReviewImageView.MODE_SWIPE) {
                    // On a 1000 px wide view, 250 px across with 100 px down fires a swipe, but
                    // 180 px across does not, since it must exceed 200.
                    if ((xDiff > (yDiff * 2)) && (xDiff > (view.getWidth() / 5))) {
                        if (event.getX() < view.touchStart.x) {
                            // Right to Left swipe
                            if (view.swipeListener != null) {
                                view.swipeListener.onSwipeLeft();
                            }
                        } else {
                            // Left to Right swipe
                            if (view.swipeListener != null) {
                                view.swipeListener.onSwipeRight();
                            }
                        }
                    }
                }
                view.mode = ReviewImageView.MODE_IDLE;
                view.redraw(true);
                break;

            // Lifting one of two fingers ends the pinch. The remaining finger does nothing until
            // the next ACTION_DOWN, because MOVE only acts in DRAG or PINCH.
            case MotionEvent.ACTION_POINTER_UP:
                view.mode = ReviewImageView.MODE_IDLE;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                view.startDistance = view.touchSpacing(event);
                view.startZoom = view.zoom;
                // Fingers 10 px apart or closer do not start a pinch, so MOVE never divides by
                // such a small startDistance.
                if (view.startDistance > 10f) {
                    view.mode = ReviewImageView.MODE_PINCH;
                    view.setMidPoint(view.pinchMid, event);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (view.mode == ReviewImageView.MODE_DRAG) {
                    // Finger travel is divided by displayScale to give image units and is
                    // subtracted, so the image follows the finger. With displayScale 2, a 100 px
                    // drag to the right moves focus.x 50 to the left.
                    view.focus.x = view.startFocus.x - ((event.getX() - view.touchStart.x) / view.displayScale);
                    view.focus.y = view.startFocus.y - ((event.getY() - view.touchStart.y) / view.displayScale);
                    view.redraw(false);
                } else if (view.mode == ReviewImageView.MODE_PINCH) {
                    float newDistance = view.touchSpacing(event);
                    if (newDistance > 10f) {
                        float scale = newDistance / view.startDistance;
                        // Scales from the zoom when the second finger went down. Spacing going
                        // from 100 to 200 px turns zoom 1.5 into 3.
                        view.zoom = view.startZoom * scale;
                        view.redraw(false);
                    }
                }
                break;
        }

        return true;
    }
}
