/*
 * Draws brightness and colour histograms of a picture as four stacked panels inside an ImageView.
 * setImage has NativeFilters.histogram fill one 1024-entry array, and drawHistograms then paints
 * the four 256-entry blocks into an off-screen bitmap matching the view size. Each block is drawn
 * in gray, red, green or blue, from top to bottom. The same drawing runs again on every size
 * change, reusing the stored counts.
 */
package eu.chainfire.dslrcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import eu.chainfire.libdslr.NativeFilters;

public class ReviewImageHistogram extends ImageView {
	/**
	 * Set by setImage; while false, drawHistograms paints nothing onto the bitmap.
	 */
	private boolean hasImage = false;
	private Bitmap histogramBitmap = null;
	/**
	 * Four 256-bin blocks, at offsets 0, 256, 512 and 768, one for each panel from top to bottom.
	 */
	private int[] histogram = new int[256 * 4];
	
	public ReviewImageHistogram(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public ReviewImageHistogram(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ReviewImageHistogram(Context context) {
		super(context);
		initialize();
	}
	
	/**
	 * Draws one panel: black fill, gray border, four grid lines, then one vertical bar per pixel
	 * column, using the 256 counts starting at offset.
	 */
	private void drawChannel(int[] histogram, int offset, int color, Canvas canvas, Rect rectangle) {
		Paint paint = new Paint();

		// Background
		paint.setStyle(Style.FILL);
		paint.setColor(0xff000000);
		canvas.drawRect(rectangle, paint);
		
		// Border
		paint.setStyle(Style.STROKE);
		paint.setColor(0xff404040);
		canvas.drawRect(rectangle, paint);
		
		// Vertical grid lines dividing the area into five parts
		Rect lines = new Rect(rectangle.left + 1, rectangle.top + 1, rectangle.right - 1, rectangle.bottom - 1);
		float spacing = (lines.right - lines.left + 1) / 5;
		// Four grid lines with four coordinates each.
		float[] dash = new float[4 * 4];
		int i = 0;
		for (int t = 1; t < 5; t++) {
			dash[i++] = (float)lines.left + ((float)t * spacing);
			dash[i++] = (float)lines.top;
			dash[i++] = (float)lines.left + ((float)t * spacing);
			dash[i++] = (float)lines.bottom;
		}
		canvas.drawLines(dash, paint);
		
		int w = (lines.right - lines.left);
		int h = (lines.bottom - lines.top);
		// Bins 0 and 255 are left out of the maximum and capped to it below, so they can reach
		// full height but never set the scale.
		int max = 0;
		for (int t = 1; t < 255; t++) {
			if (histogram[offset + t] > max) {
				max = histogram[offset + t];
			}
		}
		// The cap writes into the shared array, so the stored counts stay capped until the next
		// setImage.
		if (histogram[offset + 0] > max) {
			histogram[offset + 0] = max;
		}
		if (histogram[offset + 255] > max) {
			histogram[offset + 255] = max;
		}
		
		// Histogram
		paint.setStyle(Style.STROKE);
		paint.setColor(color);
		float[] data = new float[w * 4];
		i = 0;
		
		// Column t reads bin (t / w * 255) - 1, clamped to 0..254, so bin 255 is never drawn. With
		// w = 100, t = 1 gives bin 1 and t = 100 gives bin 254.
		for (int t = 1; t <= w; t++) {
			int start = (int)(((float)t / (float)w) * 255.0f) - 1;
			if (start < 0) start = 0;
			if (start > 254) start = 254;
			
			data[i++] = (float)lines.left + t - 1;
			// A count equal to max reaches top + 1, and zero reaches the bottom. If every inner
			// bin is zero, max is 0 and each ratio is 0/0, which is NaN and casts to 0, so no bar
			// rises.
			data[i++] = (float)lines.top +  h - (int)(((float)histogram[offset + start] / (float)max) * (float)h) + 1;
			data[i++] = (float)lines.left + t - 1;
			data[i++] = (float)lines.bottom + 1;
		}
		
		canvas.drawLines(data, paint);
	}
	
	private void drawHistograms() {
		ensureBitmap();
		
		if ((getWidth() != 0) && (getHeight() != 0) && (histogramBitmap != null) && hasImage) {
			Canvas canvas = new Canvas(histogramBitmap);
			// Each panel takes a quarter of the height and ends one pixel above the next panel.
			// With a height of 400, the panels span 0-99, 100-199, 200-299 and 300-399.
			double yfull = (double)getHeight() / (double)4;
			
			drawChannel(histogram, 0, 0xff808080, canvas, new Rect(0, (int)(yfull * 0), getWidth() - 2, (int)(yfull * 1) - 1));
			drawChannel(histogram, 256, 0xff800000, canvas, new Rect(0, (int)(yfull * 1), getWidth() - 2, (int)(yfull * 2) - 1));
			drawChannel(histogram, 512, 0xff008000, canvas, new Rect(0, (int)(yfull * 2), getWidth() - 2, (int)(yfull * 3) - 1));
			drawChannel(histogram, 768, 0xff000080, canvas, new Rect(0, (int)(yfull * 3), getWidth() - 2, (int)(yfull * 4) - 1));
		}
		// Shown even when nothing was drawn, so a bitmap that ensureBitmap recycled is never left
		// on the view.
		super.setImageBitmap(histogramBitmap);
	}
	
	/**
	 * Replaces the bitmap whenever its size differs from the view. With no size, or when memory
	 * runs out, it leaves null, so nothing is drawn and the view shows no bitmap.
	 */
	public void ensureBitmap() {
		if ((histogramBitmap == null) ||
				(histogramBitmap.getWidth() != getWidth()) ||
				(histogramBitmap.getHeight() != getHeight())) {
			if (histogramBitmap != null) {
				histogramBitmap.recycle();
				histogramBitmap = null;
			}
			
			try {
				if ((getWidth() > 0) && (getHeight() > 0)) {
					histogramBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Config.ARGB_8888);
				}
			} catch (OutOfMemoryError e) {
				;
			}
		}
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Redraws at the new size from the counts already stored.
		drawHistograms();
	}
	
	public void setImage(Bitmap bitmap) {
		// With a null bitmap nothing is redrawn, so the view keeps showing the last histogram
		// until its size changes.
		hasImage = (bitmap != null);
		if (hasImage) {
			// The native call fills the whole 1024-entry array.
			NativeFilters.histogram(bitmap, histogram);
		}
		drawHistograms();
	}
	
	private void initialize() {
		
	}
}
