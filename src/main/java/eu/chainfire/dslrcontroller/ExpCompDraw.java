/*
 * Renders a horizontal scale of labels and ticks with marks on it, and shows a scaled window of
 * that scale in an ImageView. The full strip is drawn once into cachedBitmap. Each call copies the
 * strip, draws its marks onto the copy's lower row, and picks a window at least 19 tiles wide
 * centred on the point of interest. It then scales that window into a new bitmap the size of the
 * view's padded area. drawScale marks one bar and up to two edges, drawMarkers marks any number of
 * bars and red lines, and both retry once after an OutOfMemoryError.
 */
package eu.chainfire.dslrcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ExpCompDraw {
    /**
     * The base strip shared by drawScale and drawMarkers is 49 tiles wide, with labels and ticks
     * in its top tickHeight rows and an empty bar row below. Whichever method runs first builds
     * it; after that it is only copied, so marks drawn on a working copy never reach it.
     */
    private Bitmap cachedBitmap = null;
    /**
     * These drawables are loaded with the cache and reused while it exists. Their intrinsic sizes
     * set every dimension of the strip, so they must be set before any size is read.
     */
    private Drawable tickDrawable = null;
    private Drawable barDrawable = null;
    private Drawable barHighlightDrawable = null;
    private Drawable edgeDrawable = null;
    private Drawable edgeHighlightDrawable = null;

    /**
     * Draws the bar at valueBar and, when valueHighlights is non-zero, edges at valueBar −
     * valueHighlights and valueBar + valueHighlights. It then crops around the bar and sets the
     * result on image. selectedLayer 0, 1 or 2 gives the marked look to the bar, the minus edge or
     * the plus edge. The view must be measured with a positive inner size, as Bitmap.createBitmap
     * rejects zero sizes. A null image draws nothing.
     */
    public final void drawScale(Context context, ImageView image, boolean showBar, float valueBar, boolean showHighlights, float valueHighlights, int selectedLayer) {
        // OFFSET is the tile index of the centre label. A value v maps to tile 24 + 3v, so whole
        // values land on labels and thirds land on ticks, and −8..8 spans tiles 0..48.
        final int OFFSET = 24;
        // The strip is eight label-tick-tick groups, the centre label, then eight tick-tick-label
        // groups: 8×3 + 1 + 8×3 = 49 tiles.
        final int COUNT = 49;
        // labels on each side of zero, each followed or preceded by two ticks
        final int LABEL_COUNT = 8;
        // tiles shown in the view at the narrowest aspect
        final int TILE_DRAW = 19;
        // An OutOfMemoryError is retried once after System.gc(); a second one is rethrown.
        boolean doRetry = true;
        
        while(true) {
	        try {
		        if (image != null) {
		            Resources res = null;
		            // res is fetched only when the strip must be built; otherwise it stays null.
		            // That is fine, because labelDrawables is only called in that same case.
		            if (cachedBitmap == null) {
			            res = context.getResources();
		                tickDrawable = res.getDrawable(R.drawable.exp_comp_tick);
		                barDrawable = res.getDrawable(R.drawable.exp_comp_bar);
		                barHighlightDrawable = res.getDrawable(R.drawable.exp_comp_bar_marked);
		                edgeDrawable = res.getDrawable(R.drawable.exp_comp_edge);
		                edgeHighlightDrawable = res.getDrawable(R.drawable.exp_comp_edge_marked);
		            }
		            
					int x = 0;
					int y;
		            Bitmap workBitmap = cachedBitmap;
		            Canvas workCanvas;
		            int tickWidth = tickDrawable.getIntrinsicWidth();
		            int tickHeight = tickDrawable.getIntrinsicHeight();
		            int barHeight = barDrawable.getIntrinsicHeight();
		            int workHeight = tickHeight + barHeight;
		            // This is the narrowest source window ever cropped; with a 10-pixel tick it is
		            // 190 pixels.
		            int aspectBitmapWidth = tickWidth * TILE_DRAW;
		            int totalWidth = tickWidth * COUNT;
		            if (cachedBitmap == null) {
		                Drawable[]  copyDrawables = labelDrawables(res);
			            workBitmap = Bitmap.createBitmap(totalWidth, workHeight, Bitmap.Config.ARGB_8888);
			            workCanvas = new Canvas(workBitmap);
			            x = 0;
			            y = 0;
			            // The left half runs from label 8 inward, with each label three tiles
			            // after the previous one, so the centre label lands on tile 24.
			            for(int i = LABEL_COUNT; i > 0; i--) {
			                copyDrawables[i].setBounds(new Rect(x, y, x + tickWidth, y + tickHeight));
			                copyDrawables[i].draw(workCanvas);
			                x += tickWidth;
		
			                tickDrawable.setBounds(new Rect(x, y, x + tickWidth, y + tickHeight));
			                tickDrawable.draw(workCanvas);
			                x += tickWidth;
		
			                tickDrawable.setBounds(new Rect(x, y, x + tickWidth, y + tickHeight));
			                tickDrawable.draw(workCanvas);
			                x += tickWidth;
			            } 
			            
		                copyDrawables[0].setBounds(new Rect(x, y, x + tickWidth, y + tickHeight));
		                copyDrawables[0].draw(workCanvas);
	                    x += tickWidth;

		            	for(int i = 1; i <= LABEL_COUNT; i++) {
			                tickDrawable.setBounds(new Rect(x, y, x + tickWidth, y + tickHeight));
			                tickDrawable.draw(workCanvas);
			                x += tickWidth;
		
			                tickDrawable.setBounds(new Rect(x, y, x + tickWidth, y + tickHeight));
			                tickDrawable.draw(workCanvas);
			                x += tickWidth;
		
			                copyDrawables[i].setBounds(new Rect(x, y, x + tickWidth, y + tickHeight));
			                copyDrawables[i].draw(workCanvas);
			                x += tickWidth;
			            }
			            // The cache keeps its own copy because workBitmap is drawn on and recycled
			            // later in this call.
			            cachedBitmap = workBitmap.copy(Bitmap.Config.ARGB_8888, true);
			        } else {
			            // A mutable copy lets the bar and edges be drawn without touching the
			            // cache.
			            workBitmap = cachedBitmap.copy(Bitmap.Config.ARGB_8888, true);
			            workCanvas = new Canvas(workBitmap);
		            }
		            
		            // Example: tickWidth 10 and valueBar 1.0 give (24 + 3) × 10 = 270, and the
		            // focus at the tile's centre is 275. The cast to int truncates partial pixels.
		            int drawBarAtX = (int)((OFFSET + (valueBar * 3)) * tickWidth);
		            int focusBarAtX = drawBarAtX + (tickWidth / 2);
		
		            if (showBar || showHighlights) {
		                // With showBar false, the bar still appears when highlights are on and
		                // valueHighlights is non-zero, so the edges are drawn around a visible
		                // centre.
		                if (showBar || (valueHighlights != 0)) {
			                Drawable d = barDrawable;
			                if (showHighlights && (selectedLayer == 0)) {
			                	d = barHighlightDrawable;
			                }
			            	d.setBounds(new Rect(drawBarAtX, tickHeight, drawBarAtX + tickWidth, tickHeight + barHeight));
			            	d.draw(workCanvas);
		                }
		
		                if (showHighlights && (valueHighlights != 0)) {
		                    // Edges use the same value-to-pixel mapping. valueBar 1 and
		                    // valueHighlights 1/3 put them at tiles 26 and 28, one tick either
		                    // side of the bar at 27.
		                    x = (int)((OFFSET + ((valueBar - valueHighlights) * 3)) * tickWidth);
			                Drawable d = edgeDrawable;
			                if (selectedLayer == 1) {
			                	d = edgeHighlightDrawable;
			                }
			            	d.setBounds(new Rect(x, tickHeight, x + tickWidth, tickHeight + barHeight));
			            	d.draw(workCanvas);
		
			                d = edgeDrawable;
			                if (selectedLayer == 2) {
			                	d = edgeHighlightDrawable;
			                }
		                    x = (int)((OFFSET + ((valueBar + valueHighlights) * 3)) * tickWidth);
			            	d.setBounds(new Rect(x, tickHeight, x + tickWidth, tickHeight + barHeight));
			            	d.draw(workCanvas);
		                }
		            }
		
		            int viewableWidth = image.getMeasuredWidth() - image.getPaddingLeft() - image.getPaddingRight();
		            int viewableHeight = image.getMeasuredHeight() - image.getPaddingTop() - image.getPaddingBottom();
		
		            int bitmapWidth = 0;
		            int bitmapHeight = 0;
		            
		            // imageRatio is strip pixels per view pixel vertically. If using that same
		            // scale across the width would show fewer than 19 tiles, the window is fixed
		            // at 19 tiles and squeezed to the view width; otherwise it keeps the vertical
		            // scale. Example with tickWidth 10 and strip height 60: a 400×60 view gives
		            // 1.0 against 0.475, so a 400-pixel window; a 100×60 view gives 1.0 against
		            // 1.9, so 190 pixels are drawn into 100.
		            float imageRatio = (float)workHeight / (float)viewableHeight;
		            float targetRatio = (float)aspectBitmapWidth / (float)viewableWidth;
		            bitmapHeight = workHeight;
		            if (imageRatio < targetRatio) {
		                bitmapWidth = aspectBitmapWidth;
		            } else {
		                bitmapWidth = (int)((float)viewableWidth * imageRatio);
		            }
		
		            // The window is centred on the bar, then clamped to the strip, so near either
		            // end the bar sits off-centre. With a 400-pixel window and focus 275, x = 75.
		            x = (focusBarAtX - (bitmapWidth / 2));
		            if (x < 0) x = 0;
	
		            // When the window is wider than the strip, this clamp makes x negative; the
		            // branch below then replaces x.
		            if ((x) >= (totalWidth - bitmapWidth)) x = totalWidth - bitmapWidth;
		
			        Bitmap outBitmap = Bitmap.createBitmap(viewableWidth, viewableHeight, Bitmap.Config.ARGB_8888);
			        Paint outPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			        Canvas outCanvas = new Canvas(outBitmap);
			        if (totalWidth >= bitmapWidth) {
			            outCanvas.drawBitmap(workBitmap, new Rect(x, 0, x + bitmapWidth, bitmapHeight), new Rect(0, 0, viewableWidth, viewableHeight), outPaint);
		            } else { 
		                // scale narrower than the view: leave empty area on both sides
		                x = (totalWidth - bitmapWidth) / 2;
		                // Example: a 490-pixel strip in a 600-pixel window gives x = −55, which
		                // puts the strip in the middle.
		                outCanvas.drawBitmap(workBitmap, new Rect(x, 0, x + bitmapWidth, bitmapHeight), new Rect(0, 0, viewableWidth, viewableHeight), outPaint);
		            }
		            // Only the working copy is freed; the cache and outBitmap stay valid.
		            workBitmap.recycle();
		            
		            image.setImageBitmap(outBitmap);
		        } 
		        break;
		    } catch(OutOfMemoryError e) {
		    	// A retry restarts the whole draw from the cache check. If the first failure came
		    	// while the strip was being built, cachedBitmap is still null and the strip is
		    	// rebuilt.
		    	if (doRetry) {
		    		doRetry = false;
		    		System.gc();
		    	} else {
		    		throw e;
		    	}
		    }
        }
    }

    /** The scale's labels: index i is the label drawn i stops from the centre, on either side. */
    private static Drawable[] labelDrawables(Resources res) {
        return new Drawable[] {
            res.getDrawable(R.drawable.exp_comp_copy_0),
            res.getDrawable(R.drawable.exp_comp_copy_n1),
            res.getDrawable(R.drawable.exp_comp_copy_n2),
            res.getDrawable(R.drawable.exp_comp_copy_n3),
            res.getDrawable(R.drawable.exp_comp_copy_n4),
            res.getDrawable(R.drawable.exp_comp_copy_n5),
            res.getDrawable(R.drawable.exp_comp_copy_n6),
            res.getDrawable(R.drawable.exp_comp_copy_n7),
            res.getDrawable(R.drawable.exp_comp_copy_n8)
        };
    }

    /**
     * Draws a bar for each value in markers and a red line for each value in highlights, then
     * crops around the middle of the markers' span, the same way drawScale crops around its bar. A
     * null markers array returns at once without drawing.
     */
    public final void drawMarkers(Context context, ImageView image, float[] markers, float[] highlights) {
        // These match drawScale's constants, and the literals 19 and 8 below match its TILE_DRAW
        // and LABEL_COUNT. Both methods build the same shared strip, so these values must stay in
        // step.
        final int OFFSET = 24;
        final int COUNT = 49;

        boolean doRetry = true;
        while(true) {
	        try {
		        if (image != null) {
		            Resources res = null;
		        	if (markers == null) return;
		            if (cachedBitmap == null) {
			            res = context.getResources();
		                tickDrawable = res.getDrawable(R.drawable.exp_comp_tick);
		                barDrawable = res.getDrawable(R.drawable.exp_comp_bar);
		                barHighlightDrawable = res.getDrawable(R.drawable.exp_comp_bar_marked);
		                edgeDrawable = res.getDrawable(R.drawable.exp_comp_edge);
		                edgeHighlightDrawable = res.getDrawable(R.drawable.exp_comp_edge_marked);
		            }
		            
		            
					int x = 0;
					int y;
		            Canvas workCanvas;
		            Bitmap workBitmap = cachedBitmap;
		            int tickWidth = tickDrawable.getIntrinsicWidth();
		            int tickHeight = tickDrawable.getIntrinsicHeight();
		            int barHeight = barDrawable.getIntrinsicHeight();
		            int workHeight = tickHeight + barHeight;
		            int aspectBitmapWidth = tickWidth * 19;
		            int totalWidth = tickWidth * COUNT;
		            if (cachedBitmap == null) {
		                Drawable[]  copyDrawables = labelDrawables(res);
			            workBitmap = Bitmap.createBitmap(totalWidth, workHeight, Bitmap.Config.ARGB_8888);
			            workCanvas = new Canvas(workBitmap);
			            x = 0;
			            y = 0;
			            for(int i = 8; i > 0; i--) {
			                copyDrawables[i].setBounds(new Rect(x, y, x + tickWidth, y + tickHeight));
			                copyDrawables[i].draw(workCanvas);
			                x += tickWidth;
		
			                tickDrawable.setBounds(new Rect(x, y, x + tickWidth, y + tickHeight));
			                tickDrawable.draw(workCanvas);
			                x += tickWidth;
		
			                tickDrawable.setBounds(new Rect(x, y, x + tickWidth, y + tickHeight));
			                tickDrawable.draw(workCanvas);
			                x += tickWidth;
			            } 
			            
		                copyDrawables[0].setBounds(new Rect(x, y, x + tickWidth, y + tickHeight));
		                copyDrawables[0].draw(workCanvas);
	                    x += tickWidth;

		            	for(int i = 1; i <= 8; i++) {
			                tickDrawable.setBounds(new Rect(x, y, x + tickWidth, y + tickHeight));
			                tickDrawable.draw(workCanvas);
			                x += tickWidth;
		
			                tickDrawable.setBounds(new Rect(x, y, x + tickWidth, y + tickHeight));
			                tickDrawable.draw(workCanvas);
			                x += tickWidth;
		
			                copyDrawables[i].setBounds(new Rect(x, y, x + tickWidth, y + tickHeight));
			                copyDrawables[i].draw(workCanvas);
			                x += tickWidth;
			            }
			            cachedBitmap = workBitmap.copy(Bitmap.Config.ARGB_8888, true);
			        } else {
			            workBitmap = cachedBitmap.copy(Bitmap.Config.ARGB_8888, true);
			            workCanvas = new Canvas(workBitmap);
		            }

	            	// Lines are drawn before the bars, so a bar at the same spot covers them. Each
	            	// line is three pixels wide (focus−1 to focus+1) and spans both rows of the
	            	// strip.
	            	for(float pos : highlights) {
	            		int drawHighlightAtX = (int)((OFFSET + (pos * 3)) * tickWidth);
	    	            int focusHighlightAtX = drawHighlightAtX + (tickWidth / 2);
	    	            Paint p = new Paint();
	    	            p.setARGB(255, 255, 0, 0);
	    	            workCanvas.drawLine(focusHighlightAtX, 0, focusHighlightAtX, workHeight, p);
	    	            workCanvas.drawLine(focusHighlightAtX - 1, 0, focusHighlightAtX - 1, workHeight, p);
	    	            workCanvas.drawLine(focusHighlightAtX + 1, 0, focusHighlightAtX + 1, workHeight, p);
    	            }
		
	            	// These are sentinels for the span covering all bars. They assume every bar's
	            	// x lies within ±65535 pixels.
	            	int focusAtLeft = 0xFFFF;
	            	int focusAtRight = -0xFFFF;
		            for(float pos : markers) {
		            	int drawBarAtX = (int)((OFFSET + (pos * 3)) * tickWidth);
			            if (drawBarAtX < focusAtLeft) {
			                focusAtLeft = drawBarAtX;
			            }
			            if ((drawBarAtX + tickWidth) > focusAtRight) {
			                focusAtRight = drawBarAtX + tickWidth;
			            }
	            	
		                Drawable d = barDrawable;
		            	d.setBounds(new Rect(drawBarAtX, tickHeight, drawBarAtX + tickWidth, tickHeight + barHeight));
		            	d.draw(workCanvas);
		            }
		            
		            // Example with tickWidth 10 and markers −1 and 2: bars at 210 and 300, span
		            // 210..310, focus 260. An empty markers array keeps the sentinels, giving
		            // (−65535 − 65535)/2 + 65535 = 0, so the window is clamped to the strip's left
		            // end.
		            int focusBarAtX = ((focusAtRight - focusAtLeft) / 2) + focusAtLeft;
		
		            int viewableWidth = image.getMeasuredWidth() - image.getPaddingLeft() - image.getPaddingRight();
		            int viewableHeight = image.getMeasuredHeight() - image.getPaddingTop() - image.getPaddingBottom();
		
		            int bitmapWidth = 0;
		            int bitmapHeight = 0;
		            
		            float imageRatio = (float)workHeight / (float)viewableHeight;
		            float targetRatio = (float)aspectBitmapWidth / (float)viewableWidth;
		            bitmapHeight = workHeight;
		            if (imageRatio < targetRatio) {
		                bitmapWidth = aspectBitmapWidth;
		            } else {
		                bitmapWidth = (int)((float)viewableWidth * imageRatio);
		            }
		
		            x = (focusBarAtX - (bitmapWidth / 2));
		            if (x < 0) x = 0;
		            if ((x) >= (totalWidth - bitmapWidth)) x = totalWidth - bitmapWidth;
		
			        Bitmap outBitmap = Bitmap.createBitmap(viewableWidth, viewableHeight, Bitmap.Config.ARGB_8888);
			        Paint outPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			        Canvas outCanvas = new Canvas(outBitmap);
			        if (totalWidth >= bitmapWidth) {
			            outCanvas.drawBitmap(workBitmap, new Rect(x, 0, x + bitmapWidth, bitmapHeight), new Rect(0, 0, viewableWidth, viewableHeight), outPaint);
		            } else { 
		                // scale narrower than the view: leave empty area on both sides
		                x = (totalWidth - bitmapWidth) / 2;
		                outCanvas.drawBitmap(workBitmap, new Rect(x, 0, x + bitmapWidth, bitmapHeight), new Rect(0, 0, viewableWidth, viewableHeight), outPaint);
		            }
		            workBitmap.recycle();
		            
		            image.setImageBitmap(outBitmap);
		        } 
		        break;
		    } catch(OutOfMemoryError e) {
		    	if (doRetry) {
		    		doRetry = false;
		    		System.gc();
		    	} else {
		    		throw e;
		    	}
		    }
        }
    }
}
