/*
 * Shows a zoomable, pannable region of a bitmap by drawing the visible part into a display bitmap
 * sized to the view. setImage takes the image, recycles the previous one, resets zoom and centres
 * the focus. redraw works out the scale that fits the image, keeps zoom between 1 and 25 and focus
 * inside the image, and copies the source rectangle around focus. A full redraw also smooths the
 * result and can apply a native exposure filter. Touches are handled by an ImageTouchListener that
 * is given this view.
 */
package eu.chainfire.dslrcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import eu.chainfire.libdslr.NativeFilters;
import eu.chainfire.libdslr.PtpDeviceDetector;

public class ReviewImageView extends ImageView {
	/**
	 * Recycled by setImage when replaced.
	 */
	Bitmap image = null;
	private Bitmap displayBitmap = null;
	/**
	 * Divisor used for the display bitmap size: 1, 2 or 4 after a successful allocation, and 8
	 * once every attempt has failed.
	 */
	private int sampleSize = 0;
	/**
	 * Multiplier on fitScale; redraw keeps it between 1 and 25.
	 */
	float zoom = 1.0f;
	/**
	 * Image-pixel point drawn at the centre of the view.
	 */
	PointF focus = new PointF(0,0);
	
	static int MODE_IDLE = 0;
	static int MODE_DRAG = 1;
	static int MODE_PINCH = 2;
	static int MODE_SWIPE = 3;
	
	int mode = MODE_IDLE;
	PointF touchStart = new PointF(0, 0);
	PointF startFocus = new PointF(0,0);
	float startZoom = 1.0f;
	PointF pinchMid = new PointF(0,0);
	float startDistance = 0.0f;
	private boolean exposureFilter = false;
	
	SwipeListener swipeListener = null;
	
	float fitScale = 0;
	float displayScale = 0;
	
	/**
	 * Distance between the first two pointers; the event must carry at least two.
	 */
	float touchSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		
		return (float)Math.sqrt(x * x + y * y);
	}
	
	final void setMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		
		point.set(x / 2, y / 2);
	}
	
	/**
	 * Passing true turns on anti-aliasing, filtering, dithering and the exposure filter; passing
	 * false draws a plain, faster frame.
	 */
	void redraw(boolean full) {
		ensureBitmap();
		if ((getWidth() == 0) || (getHeight() == 0)) {
			return;
		}
		
		if (displayBitmap != null) {
			Canvas canvas = new Canvas(displayBitmap);
			Paint paint = new Paint();

			if (exposureFilter) {
				paint.setColor(0xfe000000);
			} else {
				paint.setColor(0xff000000);
			}
			paint.setStyle(Style.FILL);
			canvas.drawRect(new Rect(0, 0, displayBitmap.getWidth(), displayBitmap.getHeight()), paint);

			// Without an image, the display bitmap is released and removed from the view.
			if (image == null) {
				super.setImageBitmap(null);
				displayBitmap.recycle();
				displayBitmap = null;
				
				if (PtpDeviceDetector.debug) {
					PtpDeviceDetector.log("GC_EXPLICIT ReviewImageView.java#1");
				}
				
				System.gc();
			} else {
				fitScale = 0;
				// The smaller ratio fits the whole image. A display of 800x600 and an image of
				// 4000x2000 give ratios of 0.2 and 0.3, so 0.2 is used.
				float scale1 = (float)displayBitmap.getWidth() / image.getWidth();
				float scale2 = (float)displayBitmap.getHeight() / image.getHeight();
				if (scale1 < scale2) {
					fitScale = scale1;
				} else {
					fitScale = scale2;
				}
				
				displayScale = fitScale * zoom;
				
				// Zooming out past the fit resets zoom to 1 and recentres the image.
				if (zoom < 1.0f) {
					zoom = 1.0f;
					focus.x = image.getWidth() / 2;
					focus.y = image.getHeight() / 2;
				}
				
				if (zoom > 25.0f) {
					zoom = 25.0f;
				}

				if (focus.x < 0) focus.x = 0;
				if (focus.x > image.getWidth()) focus.x = image.getWidth();
				if (focus.y < 0) focus.y = 0;
				if (focus.y > image.getHeight()) focus.y = image.getHeight();
				
				int w = displayBitmap.getWidth();
				int h = displayBitmap.getHeight();				
				// Size of the source region in image pixels. At 800x600 with fitScale 0.2 and zoom
				// 2, displayScale is 0.4, giving 2000x1500. With focus at (2000, 1000), the region
				// starts at (1000, 250).
				int iw = (int)((float)w / displayScale);
				int ih = (int)((float)h / displayScale);
				
				int x = (int)(focus.x - (iw / 2));
				int y = (int)(focus.y - (ih / 2));
				
				paint.setAntiAlias(full);
				paint.setFilterBitmap(full);
				paint.setDither(full);
				
				// Draw the bitmap
				canvas.drawBitmap(image, new Rect(x, y, x + iw, y + ih), new Rect(0, 0, w, h), paint);
				
				if (exposureFilter && full) {
					NativeFilters.filterReview(displayBitmap, 1);
				}
				
				// A reduced display bitmap is stretched to the view by CENTER_CROP; a full-size
				// one is shown with MATRIX.
				if ((sampleSize > 1) && (getScaleType() != ScaleType.CENTER_CROP)) {
					setScaleType(ScaleType.CENTER_CROP);
				}
				
				if ((sampleSize == 1) && (getScaleType() != ScaleType.MATRIX)) {
					setScaleType(ScaleType.MATRIX);
				}
				
				super.setImageBitmap(displayBitmap);
			}
		}
	}
	
	public ReviewImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTouch();
	}

	public ReviewImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTouch();
	}

	public ReviewImageView(Context context) {
		super(context);
		initTouch();
	}
	
	/**
	 * The listener is handed this view.
	 */
	private void initTouch() {
		setOnTouchListener(new ImageTouchListener(this));
	}
	
	/**
	 * Any sampleSize above 1 forces reallocation, so each call tries full size again after an
	 * earlier shortfall. A view not laid out yet has no size, and gets no bitmap.
	 */
	public void ensureBitmap() {
		if ((getWidth() == 0) || (getHeight() == 0)) {
			return;
		}
		if ((displayBitmap == null) || 
				(displayBitmap.getWidth() != getWidth()) ||
				(displayBitmap.getHeight() != getHeight()) ||
				(sampleSize > 1)) {
			if (displayBitmap != null) {
				displayBitmap.recycle();
				displayBitmap = null;
			}

			// Garbage collection runs after the old bitmap is recycled and before the new
			// allocation.
			if (PtpDeviceDetector.debug) {
				PtpDeviceDetector.log("GC_EXPLICIT ReviewImageView.java#1");
			}
			System.gc();
			
			// Retry at half the size each time memory runs out
			for (sampleSize = 1; sampleSize <= 4; sampleSize *= 2) {
				try {
					// A 1080x1920 view yields 540x960 at sampleSize 2.
					displayBitmap = Bitmap.createBitmap(getWidth() / sampleSize, getHeight() / sampleSize, Config.ARGB_8888);
					return;
				} catch (OutOfMemoryError e) {
					;
				}
			}
		}
	}
	
	public boolean getExposureFilter() {
		return exposureFilter;
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Redraws in full at the new size.
		redraw(true);
	}
	
	/**
	 * Redraws only while no gesture is in progress; otherwise the change shows at the next redraw.
	 */
	public void setExposureFilter(boolean enabled) {
		if (exposureFilter != enabled) {
			exposureFilter = enabled;
			if (mode == MODE_IDLE) {
				redraw(true);
			}
		}
	}

	/**
	 * The previous image is recycled, so callers must not keep using it. Passing null clears the
	 * view.
	 */
	public void setImage(Bitmap bitmap) {
		if (image != null) {
			image.recycle();
			image = null;
		}
		image = bitmap;
		zoom = 1.0f;
		
		if (image != null) {
			focus.x = image.getWidth() / 2;
			focus.y = image.getHeight() / 2;
		}
		
		redraw(true);
	}
	
	public void setOnSwipeListener(SwipeListener listener) {
		swipeListener = listener;
	}
}
