/*
 * Renders an exposure-compensation scale into an ImageView. A cached strip of 49 equal cells,
 * labelled 8 down to 0 and back to 8 with two dots between labels, is copied, overlaid with
 * markers and guide lines, then cropped and scaled to the view. Values map to cells at three per
 * unit, centred on cell 24. drawExposure turns a base and bracket spread into marker positions,
 * and every public method ends in drawStrip.
 */
package eu.chainfire.dslrcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import eu.chainfire.libdslr.PtpDeviceDetector;

public class ExposureCompDrawer {
	/**
	 * Unmarked strip built on first draw; later draws copy it so overlays never reach the cache.
	 */
	private Bitmap stripCache = null;
	private Drawable dotDrawable = null;
	private Drawable selectDrawable = null;
	private Drawable selectRedDrawable = null;
	
	private Drawable sideSelectDrawable = null;
	private Drawable sideSelectRedDrawable = null;

	
	private void drawStrip(Context context, ImageView v, float[] highlight, float[] highlightred, float[] guides, boolean zoomOnMarker, boolean tryhard) {
		if (v == null) return;
		
		try {
			Resources res = null;
			// Drawables are loaded only alongside the first strip build, which is also the only
			// time res is needed.
			if (stripCache == null) {
				res = context.getResources();
				dotDrawable = res.getDrawable(R.drawable.exposurecomp_dot);
				selectDrawable = res.getDrawable(R.drawable.exposurecomp_select);
				selectRedDrawable = res.getDrawable(R.drawable.exposurecomp_select_red);
				sideSelectDrawable = res.getDrawable(R.drawable.exposurecomp_sideselect);
				sideSelectRedDrawable = res.getDrawable(R.drawable.exposurecomp_sideselect_red);
			}
	
			Bitmap bmp;
			Canvas c;
	
			int ofs = 0;
			int dotw = dotDrawable.getIntrinsicWidth(); 
			int doth = dotDrawable.getIntrinsicHeight(); 
			int selh = selectDrawable.getIntrinsicHeight();
			// minw is the narrowest crop, 19 cells, shown even when the view is wide.
			int minw = dotw * 19;
			int h = doth + selh;
			// 49 cells = 8 × (label + 2 dots) + the 0 label + 8 × (2 dots + label).
			int w = dotw * (49);
			
			if (stripCache == null) {
				Drawable[] d = new Drawable[9];
				d[0] = res.getDrawable(R.drawable.exposurecomp_0);
				d[1] = res.getDrawable(R.drawable.exposurecomp_1);
				d[2] = res.getDrawable(R.drawable.exposurecomp_2);
				d[3] = res.getDrawable(R.drawable.exposurecomp_3);
				d[4] = res.getDrawable(R.drawable.exposurecomp_4);
				d[5] = res.getDrawable(R.drawable.exposurecomp_5);
				d[6] = res.getDrawable(R.drawable.exposurecomp_6);
				d[7] = res.getDrawable(R.drawable.exposurecomp_7);
				d[8] = res.getDrawable(R.drawable.exposurecomp_8);
		
				bmp = Bitmap.createBitmap(w, h, Config.ARGB_8888); 
				c = new Canvas(bmp);
				
				for (int i = 8; i >= 1; i--) {
					d[i].setBounds(new Rect(ofs, 0, ofs + dotw, 0 + doth)); d[i].draw(c); ofs += dotw;
					dotDrawable.setBounds(new Rect(ofs, 0, ofs + dotw, 0 + doth)); dotDrawable.draw(c); ofs += dotw;
					dotDrawable.setBounds(new Rect(ofs, 0, ofs + dotw, 0 + doth)); dotDrawable.draw(c); ofs += dotw;
				}
		
				d[0].setBounds(new Rect(ofs, 0, ofs + dotw, 0 + doth)); d[0].draw(c); ofs += dotw;
				
				for (int i = 1; i <= 8; i++) {
					dotDrawable.setBounds(new Rect(ofs, 0, ofs + dotw, 0 + doth)); dotDrawable.draw(c); ofs += dotw;
					dotDrawable.setBounds(new Rect(ofs, 0, ofs + dotw, 0 + doth)); dotDrawable.draw(c); ofs += dotw;
					d[i].setBounds(new Rect(ofs, 0, ofs + dotw, 0 + doth)); d[i].draw(c); ofs += dotw;
				}
	
				stripCache = bmp.copy(Config.ARGB_8888, true);
	
			} else {
				bmp = stripCache.copy(Config.ARGB_8888, true);
				c = new Canvas(bmp);
			}
			
			if (guides != null) {
				for (float guide : guides) {
					// Cell x = (value × 3 + 24) × dotw; guides add half a cell to sit on the cell
					// centre and are drawn three pixels wide.
					int xofs = (int)(((guide * 3.0f) + 24) * dotw) + dotw / 2;
				
					Paint p = new Paint();
					p.setARGB(255, 255, 0, 0);
					c.drawLine(xofs, 0, xofs, h, p);
					c.drawLine(xofs - 1, 0, xofs - 1, h, p);
					c.drawLine(xofs + 1, 0, xofs + 1, h, p);
				}
			}
			
			int fleft = 0xffff;
			int fright = -0xffff;
			if (highlight != null) {
				for (float exp : highlight) {
					// Example: -1 gives cell 21, the cell holding label 1 on the left half. fleft
					// and fright track the span of all markers for zooming.
					int left = (int)(((exp * 3.0f) + 24) * dotw); 
					if (left < fleft) fleft = left;
					if (left + dotw > fright) fright = left + dotw;
					selectDrawable.setBounds(new Rect(left, doth, left + dotw, doth + selh)); selectDrawable.draw(c);
				}
			}
	
			if (highlightred != null) {
				for (float exp : highlightred) {
					int left = (int)(((exp * 3.0f) + 24) * dotw); 
					if (left < fleft) fleft = left;
					if (left + dotw > fright) fright = left + dotw;
					selectRedDrawable.setBounds(new Rect(left, doth, left + dotw, doth + selh)); selectRedDrawable.draw(c);
				}
			}
	
			int viewWidth = v.getMeasuredWidth() - v.getPaddingLeft() - v.getPaddingRight(); 
			int viewHeight = v.getMeasuredHeight() - v.getPaddingTop() - v.getPaddingBottom();
			// cropWidth keeps the view's aspect ratio at full strip height, but never below minw;
			// e.g. a strip 40 high on a 20-high view gives ratio 2, so a 300-wide view crops 600
			// strip pixels.
			float heightRatio = (float)h / (float)viewHeight;
			float widthRatio = (float)minw / (float)viewWidth;
			int cropWidth = (heightRatio < widthRatio ? minw : (int)((float)viewWidth * heightRatio));
			// marker is the midpoint of the highlighted span; the crop centres on it when zooming,
			// otherwise on the strip centre.
			int marker = (fright - fleft) / 2 + fleft;
			int zoomTo = w / 2;
			if (zoomOnMarker && (((highlight != null) && (highlight.length > 0)) || ((highlightred != null) && (highlightred.length > 0)))) zoomTo = marker; 
			int left = zoomTo - cropWidth / 2;
			// Clamped so the crop stays inside the strip; when cropWidth exceeds w the second
			// branch below centres it with a negative offset.
			if (left < 0) left = 0;
			if (left >= w - cropWidth) left = w - cropWidth;
			
			Bitmap out = Bitmap.createBitmap(viewWidth, viewHeight, Config.ARGB_8888);
			Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			
			Canvas oc = new Canvas(out);
			if (w >= cropWidth) {
				oc.drawBitmap(bmp, new Rect(left, 0, left + cropWidth, h), new Rect(0, 0, viewWidth, viewHeight), bp);
			} else {
				int delta = (w - cropWidth) / 2;	
				oc.drawBitmap(bmp, new Rect(delta, 0, delta + cropWidth, h), new Rect(0, 0, viewWidth, viewHeight), bp);
			}
			
			// Only the working copy is recycled; the cached strip survives.
			bmp.recycle();
			v.setImageBitmap(out);
		} catch (OutOfMemoryError oom) {
			// One retry after a GC with tryhard false, so a second OutOfMemoryError propagates.
			if (!tryhard) throw(oom);
			if (PtpDeviceDetector.debug) PtpDeviceDetector.log("GC_EXPLICIT ExpCompDraw.java#2");
			System.gc();
			drawStrip(context, v, highlight, highlightred, guides, zoomOnMarker, false);
		}
	}
	
	/**
	 * With zoomOnMarker false no markers are drawn. Otherwise no bracket or a zero offset marks
	 * base alone, and a count of 3 or more marks (count - 1) / 2 steps each side; count 5, base 0,
	 * offset 0.7 gives -1.4, -0.7, 0, 0.7, 1.4, while count 4 gives three marks. Bracketing with a
	 * count below 3 draws nothing.
	 */
	public void drawExposure(Context context, ImageView v, boolean zoomOnMarker, float base, boolean bracket, float offset, int count, int extra) {
		if (!zoomOnMarker) {
			drawMarkers(context, v, null, null, null);
			
		} else {
			if ((!bracket) || (offset == 0)) {
				drawMarkers(context, v, new float[] { base }, null, null);
				
			} else if (count >= 3) {
				int maxd = (count - 1) / 2;
				
				float[] positions = new float[maxd * 2 + 1];
				for (int i = -maxd; i <= maxd; i++) {
					positions[i + maxd] = base + ((float)i * offset);
				}
				
				drawMarkers(context, v, positions, null, null);
			}
		}
	}
	
	/**
	 * Always zooms on the markers and retries once on memory exhaustion.
	 */
	public void drawMarkers(Context context, ImageView v, float[] highlight, float[] highlightred, float[] guides) {
		drawStrip(context, v, highlight, highlightred, guides, true, true);
	}
	
	/**
	 * Same as drawMarkers but lets the caller turn off the GC retry.
	 */
	public void drawMarkersOrGc(Context context, ImageView v, float[] highlight, float[] highlightred, float[] guides, boolean tryhard) {
		drawStrip(context, v, highlight, highlightred, guides, true, tryhard);
	}
}
