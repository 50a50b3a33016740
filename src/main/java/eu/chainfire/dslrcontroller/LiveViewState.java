/*
 * Holds the reusable buffers, rects, paint and grid arrays used when drawing live-view frames,
 * plus three flags that decide whether a frame may be drawn. isReady is true only while visible,
 * enabled and active are all set, and disable clears all three. The flag methods are synchronized,
 * so the three flags are read and written under one lock from any thread.
 */
package eu.chainfire.dslrcontroller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.os.Build;
import android.widget.ImageView;

class LiveViewState {

	public byte[] jpegBuffer;
	public boolean reuseBitmap;
	public Bitmap frame;
	public Rect previewRect;
	public Rect frameRect;
	public Rect focusRect;
	public Rect touchRect;
	public Rect boundsRect;
	public Rect tmpRect;
	public Rect overlayRect;
	public Canvas canvas;
	public Bitmap overlay;
	public Paint paint;
	public PathEffect dashEffect;
	public PathEffect dashOffsetEffect;
	public float[] thirdsGridPoints;
    public float[] fineGridPoints;
    public float[] histogramGridPoints;
    public float[] histogramPoints;
    public ImageView.ScaleType scaleType;
    
    private boolean visible;
    private boolean enabled;
    private boolean active;
    long frameSyncId;
    long lastUpdateTime;
    
    final LiveViewActivity activity;
    
    public LiveViewState(LiveViewActivity activity) {
    	this.activity = activity;
    	
    	reuseBitmap = false;
    	frame = null;
    	
    	jpegBuffer = new byte[16384];
    	previewRect = new Rect();
    	frameRect = new Rect();
    	focusRect = new Rect();
    	touchRect = new Rect();
    	boundsRect = new Rect();
    	tmpRect = new Rect();
    	overlayRect = new Rect();
    	
    	canvas = null;
    	overlay = null;
    	paint = new Paint(0);
    	
    	dashEffect = new DashPathEffect(new float[] {  5f, 5f }, 0f);
    	// Both effects use a 5-on, 5-off dash; the second is shifted by one dash length, so its
    	// dashes fall in the first one's gaps.
    	dashOffsetEffect = new DashPathEffect(new float[] {  5f, 5f }, 5f);
    	
    	thirdsGridPoints = new float[16]; 
    	fineGridPoints = new float[32]; 
    	histogramGridPoints = new float[16];
    	histogramPoints = null;
    	
    	scaleType = ImageView.ScaleType.CENTER;
    	
    	visible = true;
    	enabled = true;
    	active = true;
    	
    	frameSyncId = 0;
    	lastUpdateTime = 0;

		// Bitmap reuse is on only from Honeycomb onward; this overrides the earlier false
		// assignment.
		reuseBitmap = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? false : true;
    }
    
    public synchronized void setVisible(boolean visible) {
    	this.visible = visible;
    }
    
    public synchronized boolean isReady() {
    	return (visible && enabled && active);
    }
    
    public synchronized void disable() {
    	this.visible = false;
    	this.enabled = false;
    	this.active = false;
    }
    
    public synchronized void setEnabled(boolean enabled) {
    	// While not active, enabled cannot change, so after setActive(false) the enabled flag
    	// stays as it was until active is set again.
    	if (active) this.enabled = enabled;
    }
    
    public synchronized void setActive(boolean active) {
    	this.active = active;
    }

}
