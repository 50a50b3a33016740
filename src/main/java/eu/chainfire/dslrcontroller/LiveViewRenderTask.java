/*
 * Turns one camera LiveView frame into the bitmap shown on screen. It decodes JPEG or YCbCr data
 * into a reusable frame bitmap, scales that onto an overlay bitmap sized for the view, and applies
 * mirroring and pixel filters. It then paints guides, an electronic level, focus frames,
 * histograms, meter bars and a capture timer on top. onPreExecute copies the activity's settings
 * and layout state into fields, renderBitmap (reached through doInBackground) does all decoding
 * and drawing against the shared LiveViewState buffers, and deliverResult (reached through
 * onPostExecute) writes the new layout state back to the activity and hands over the bitmap. The
 * buffers field must be assigned before the task runs, and every render ends by marking those
 * buffers active again and releasing the frame.
 */
package eu.chainfire.dslrcontroller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.os.SystemClock;
import android.widget.ImageView;

import eu.chainfire.libdslr.FocusState;
import eu.chainfire.libdslr.FocusTarget;
import eu.chainfire.libdslr.ImageEncoding;
import eu.chainfire.libdslr.ImageFrame;
import eu.chainfire.libdslr.PtpDeviceDetector;
import eu.chainfire.libdslr.NativeFilters;
import eu.chainfire.libdslr.Orientation;
import eu.chainfire.libdslr.ParallelAsyncTask;

import java.util.Locale;

/**
 * LiveView AsyncTask to prepare a LiveView image for display
 */
class LiveViewRenderTask extends ParallelAsyncTask {
    /**
     * The activity supplies the rect helpers (setRectBounds, offsetRect, scaleRect,
     * scaleRectCentered, the mirror helpers), decodeJpeg and the guide and histogram settings. The
     * task writes results back to it only in deliverResult.
     */
    final LiveViewActivity activity;

    /**
     * Shared render buffers: the decoded frame, the overlay bitmap and its canvas, the paint,
     * scratch rects and point arrays. The constructor leaves this null, so it must be assigned
     * before the task executes, because renderBitmap dereferences it unconditionally, including in
     * its finally block.
     */
    public LiveViewState buffers = null;

    /**
     * Copied from activity.focusLocked. While true, the first focus area seen is kept in heldRect
     * and drawn again at zoom 1 whenever the camera reports none.
     */
    private boolean retainRect = false;
    /**
     * Copied from activity.filterType. 0 skips filtering, 1 to 5 each pick one NativeFilters call,
     * and any other value runs no filter. filterLevel is the parameter passed to modes 1 to 4.
     */
    private int filterMode = 0;
    private int filterLevel = 0;

    /**
     * Set only once an overlay has been fully drawn. deliverResult publishes the layout fields
     * below only when this is true, so a fallback or failed frame leaves the activity's previous
     * geometry in place.
     */
    private boolean rendered = false;
    /**
     * Recomputed from the frame's AF mode for every frame with valid metadata, even when no
     * overlay is produced, but published only when rendered is true.
     */
    private boolean focusActive = false;
    /**
     * These layout results are the overlay scale, the fitting scale, the overlay, view and camera
     * frame sizes, the preview and focus rects, and the zoom. onPreExecute seeds them from the
     * activity, and a completed render overwrites them before deliverResult copies them back.
     */
    private boolean fitCenter = false;
    private float scale = 1.0f;
    private float fitScale = 1.0f;
    private int outWidth = 0;
    private int outHeight = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int sourceWidth = 0;
    private int sourceHeight = 0;
    private Rect contentRect = null;
    private Rect focusRect = null;
    private int zoomLevel = 1;
    /**
     * Touch-down time copied from the activity. Zero disables the hold check. focusHeld turns true
     * after 1000 ms. wasFocusHeld keeps the value from task start so deliverResult can spot the
     * change from false to true.
     */
    private long focusStartTime = 0;
    private boolean focusHeld = false;
    private boolean wasFocusHeld = false;
    private float offsetX = 0f;
    private float offsetY = 0f;
    /**
     * Either a copy of the activity's held focus region or, while focus is locked, the camera's
     * focus area captured during this render. It is cleared when focus is not locked.
     */
    private Rect heldRect = null;
    /**
     * Copied from activity.fullscreen. When set, focus frames, focus points and histograms are
     * skipped, but guides, the level, meter bars and the timer still draw.
     */
    private boolean hideOverlays = false;
    /**
     * Control bar heights in view pixels. renderBitmap divides them by fitScale when the overlay
     * will be upscaled, so by the time histograms, meter bars and the timer use them they are in
     * overlay pixels. stepHeight is the unit size of the meter bars.
     */
    private int topBarHeight = 0;
    private int bottomBarHeight = 0;
    private int stepHeight = 0;
    private boolean showLevelDial = false;
    /**
     * NativeFilters.flip mirrors the overlay pixels, and every focus rectangle is mirrored with
     * the matching activity helper so the frames stay over the flipped image.
     */
    private boolean flipHorizontal = false;
    private boolean flipVertical = false;

    LiveViewRenderTask(LiveViewActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Draws an image histogram
     *
     * @param data histogram data
     * @param color colour
     * @param canvas canvas
     * @param rect rectangular area
     */
    private void drawHistogram(long[] data, int color, Canvas canvas, Rect rect) {
        // Draws into rect on the given canvas with the shared paint. It draws a black box with a
        // dark grey border, four grid lines dividing the box into fifths, and then one vertical
        // bar per pixel column. The paint is left in STROKE style with the given colour and no
        // path effect.
        Paint paint = buffers.paint;

        // Draw background and border
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF404040);
        canvas.drawRect(rect, paint);

        // Draw grid
        activity.setRectBounds(buffers.tmpRect, rect.left + 1, rect.top + 1, rect.right - 1, rect.bottom - 1);
        Rect tmp = buffers.tmpRect;
        // The interior is inset by one pixel on each side, and fh is the integer fifth of its
        // width. Example: rect left 0 and right 256 gives an interior from 1 to 255, so (255 - 1 +
        // 1) / 5 = 51, and the grid lines fall at x 52, 103, 154 and 205.
        float fh = ((tmp.right - tmp.left + 1) / 5);

        // The loop writes 16 values into this reused array: four lines of (x, top, x, bottom).
        float[] pts = buffers.histogramGridPoints;

        int i = 0;
        for (int f = 1; f < 5; f++) {
            float x = tmp.left + (f * fh);
            pts[i++] = x;
            pts[i++] = tmp.top;
            pts[i++] = x;
            pts[i++] = tmp.bottom;
        }
        canvas.drawLines(pts, paint);

        int w = tmp.right - tmp.left;
        int h = tmp.bottom - tmp.top;

        // Draw data
        long max = 0;
        // The peak comes from bins 1 to 254 only. The two end bins are clamped to it in place, in
        // the caller's array, so heavy black or white clipping does not squash the rest of the
        // graph. data needs at least 256 entries.
        for (int j = 1; j < 255; j++) {
            if (data[j] > max) max = data[j];
        }
        if (data[0] > max) data[0] = max; //clip
        if (data[255] > max) data[255] = max; //clip

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        // The bar array needs four floats per interior column. It is kept across frames and
        // reallocated only when the interior width changes.
        if ((buffers.histogramPoints != null) && (buffers.histogramPoints.length != (w * 4))) {
            buffers.histogramPoints = null;
        }
        if (buffers.histogramPoints == null) {
            buffers.histogramPoints = new float[w * 4];
        }
        pts = buffers.histogramPoints;
        i = 0;
        // Column j maps to bin (j / w * 255) - 1, clamped to 0 to 254, so bin 255 is never read.
        // Example with w 100: column 50 gives (int)127.5 - 1 = 126, and column 100 gives 254. Each
        // bar rises data[pos] / max of h from one pixel below the interior. If max is 0, each bin
        // is 0, 0/0 is NaN, and NaN casts to int 0, so every bar has zero length.
        for (int j = 1; j <= w; j++) {
            int pos = (int) (((float)j / (float)w) * 255) - 1;
            if (pos < 0) pos = 0;
            if (pos > 254) pos = 254;
            pts[i++] = tmp.left + j - 1;
            pts[i++] = tmp.top + h - (int)(((float)data[pos] / (float)max) * h) + 1;
            pts[i++] = tmp.left + j - 1;
            pts[i++] = tmp.bottom + 1;
        }
        canvas.drawLines(pts, paint);
    }

    /**
     * Renders params[0] only. It returns the overlay when the metadata is valid and an overlay
     * could be allocated, and the raw frame when the metadata is incomplete. It returns null when
     * no frame was decoded, the encoding is unsupported, memory ran out or any exception was
     * thrown.
     */
    protected Bitmap renderBitmap(ImageFrame... params) {
        // Raises the current thread to maximum priority for the decode and drawing work.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        ImageFrame data = params[0];
        Bitmap result = null;
        try {
            long startTime = SystemClock.elapsedRealtime();
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("GC_ LVIMAGE RENDER START");
            try {
                // A frame that already carries a bitmap is used as it is. Otherwise the bytes in
                // source from partOffset for partLength are decoded into buffers.frame, which
                // persists between renders.
                if (data.bitmap != null) {
                    buffers.frame = data.bitmap;
                } else {
                    try {
                        if (data.encoding == ImageEncoding.JPEG) {
                            // In reuse mode, a frame with the wrong config is recycled first, and
                            // then decodeJpeg is offered the old bitmap as its target. A null
                            // return means the reuse failed, so the old bitmap is recycled and a
                            // fresh one is decoded without a target.
                            if (buffers.reuseBitmap) {
                                // Try to decode into the existing bitmap
                                if ((buffers.frame != null) && (buffers.frame.getConfig() != activity.bitmapConfig)) {
                                    buffers.frame.recycle();
                                    buffers.frame = null;
                                }
                                Bitmap bmp = activity.decodeJpeg(data.source, data.partOffset, data.partLength, buffers.frame, buffers.jpegBuffer, false);
                                if (bmp == null) {
                                    if (buffers.frame != null) buffers.frame.recycle();
                                    buffers.frame = activity.decodeJpeg(data.source, data.partOffset, data.partLength, null, buffers.jpegBuffer, false);
                                } else {
                                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log("GC_ REUSE BITMAP OK");
                                    buffers.frame = bmp;
                                }
                            } else {
                                // Decode without reusing the bitmap
                                if (buffers.frame != null) {
                                    // Without reuse, every frame recycles the previous bitmap
                                    // before a fresh decode.
                                    buffers.frame.recycle();
                                    buffers.frame = null;
                                }
                                buffers.frame = activity.decodeJpeg(data.source, data.partOffset, data.partLength, null, buffers.jpegBuffer, false);
                            }
                        } else {
                            // YCbCr decoding
                            if (data.encoding == ImageEncoding.YCbCr) {
                                long time = SystemClock.elapsedRealtime();

                                // The YCbCr path writes pixels straight into buffers.frame. The
                                // bitmap must therefore be mutable and match the frame's width,
                                // height and the activity's config; any mismatch recycles it and a
                                // new one is created.
                                if (
                                                    (buffers.frame != null) &&
                                                    (
                                                                    !buffers.frame.isMutable()
                                                                    || buffers.frame.getWidth() != data.width
                                                                    || buffers.frame.getHeight() != data.height
                                                                    || buffers.frame.getConfig() != activity.bitmapConfig
                                                    )
                                ) {
                                    buffers.frame.recycle();
                                    buffers.frame = null;
                                }

                                if (buffers.frame == null) {
                                    buffers.frame = Bitmap.createBitmap(data.width, data.height, activity.bitmapConfig);
                                }

                                // ycbcrDecode converts the data into the bitmap in place, with the
                                // widened flag passed as 1 or 0.
                                if (buffers.frame != null) {
                                    // Convert the colour space
                                    NativeFilters.ycbcrDecode(data.source, data.partOffset, data.partLength, buffers.frame, data.widened ? 1 : 0);
                                }
                            } else {
                                // Any other encoding leaves no frame, so nothing is drawn and the
                                // result stays null.
                                if (buffers.frame != null) {
                                    buffers.frame.recycle();
                                    buffers.frame = null;
                                }
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        // Out of memory handling
                        if (buffers.frame != null) {
                            // On out-of-memory, the frame is dropped and a collection is
                            // requested. The render continues with a null frame and returns null,
                            // and the next frame allocates again.
                            buffers.frame.recycle();
                            buffers.frame = null;
                        }
                        if (PtpDeviceDetector.debug) PtpDeviceDetector.log("GC_EXPLICIT LiveViewActivity.java#2");
                        System.gc();
                    }
                }
                // Everything below needs a decoded frame; without one, result stays null.
                if (buffers.frame != null) {
                    // Draw only when the metadata is valid
                    if ((data.zoom > 0) && ((((data.previewWidth > -1) && (data.previewHeight > -1)) || (data.focusArea != null)) && (data.imageWidth > -1) && (data.imageHeight > -1))) {
                        // The metadata counts as valid when zoom is positive, the image offsets
                        // are non-negative, and either a preview position or a focus area is
                        // present. Otherwise the else branch shows the raw frame.
                        focusActive = activity.isFocusFrameMode(data.afMode);
                        if (
                                focusActive &&
                                (focusStartTime > 0) &&
                                !focusHeld
                        ) {
                            // A touch becomes a hold in focus-frame mode once more than 1000 ms
                            // have passed since touch-down, and it then stays a hold for the rest
                            // of this task. Example: touchDownTime 5000 and uptime 6200 give 1200,
                            // which is over 1000.
                            focusHeld = (SystemClock.uptimeMillis() - focusStartTime) > 1000;
                        }

                        // Unsupported modes fall back to mode 1
                        if (!activity.isAllowedMode(data.afMode)) {
                            data.afMode = 1;
                        }

                        // Focus geometry is worked out only when the mode, possibly replaced by 1,
                        // is allowed and the camera reported its frame size. Otherwise
                        // previewRect, frameRect and scaledBoundsRect stay null and no focus
                        // overlays are drawn.
                        boolean focusAllowed = activity.isAllowedMode(data.afMode) && (data.frameWidth > -1) && (data.frameHeight > -1);
                        // These locals shadow the same-named fields. They are copied into the
                        // fields only after the overlay has been drawn.
                        int viewWidth = activity.liveViewImage.getMeasuredWidth();
                        int viewHeight = activity.liveViewImage.getMeasuredHeight();
                        int bitmapWidth = buffers.frame.getWidth();
                        int bitmapHeight = buffers.frame.getHeight();

                        float zoomScale = 1.0f;
                        // The horizontal stretch applies only at zoom 1 with grid modes 6 to 8;
                        // every other case keeps 1.0.
                        if (data.zoom == 1) {
                            switch (activity.gridMode) {
                                case 6:
                                    zoomScale = 1.33f;
                                    break;
                                case 7:
                                    zoomScale = 1.5f;
                                    break;
                                case 8:
                                    zoomScale = 2.0f;
                                    break;

                            }
                        }

                        if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("DIM_ %d x %d :: %d x %d", viewWidth, viewHeight, bitmapWidth, bitmapHeight));

                        // scale fits the horizontally stretched bitmap inside the view. Example: a
                        // 1280x720 view and a 640x480 bitmap at zoomScale 1 give min(2.0, 1.5) =
                        // 1.5, while a 480x320 view gives min(0.75, 0.667) = 0.667.
                        float scale = Math.min((float) viewWidth / (bitmapWidth * zoomScale), (float) viewHeight / (float) bitmapHeight);
                        float fitScale = scale;
                        boolean fitCenter = (fitScale > 1.0f);
                        // When the view is larger than the bitmap, the overlay is drawn at bitmap
                        // resolution (scale 1) and the ImageView upscales it. Bar heights in view
                        // pixels are therefore divided by fitScale so they land in the right place
                        // after upscaling. The fields are ints, so the compound division
                        // truncates: a 90 px bar at fitScale 1.5 becomes 60.
                        if (fitCenter) {
                            topBarHeight /= fitScale;
                            bottomBarHeight /= fitScale;
                            stepHeight /= fitScale;
                            scale = 1.0f;
                        }

                        // Overlay size. In the first example above it is 640x480; in the second,
                        // 640 * 0.667 and 480 * 0.667 truncate to 426x320.
                        int outWidth = (int) (bitmapWidth * zoomScale * scale);
                        int outHeight = (int) (bitmapHeight * scale);

                        if (Bitmap.Config.RGB_565.equals(buffers.frame.getConfig())) {
                            // RGB_565 overlays get an even width, so 427 becomes 426.
                            outWidth = (outWidth / 2) * 2;
                        }

                        // These factors convert camera frame units to decoded bitmap pixels.
                        // Example: a frame 6000 units wide over a 1000-pixel bitmap gives 1/6.
                        float previewToBitmapWidthScale = (float) bitmapWidth / (float) data.frameWidth;
                        float previewToBitmapHeightScale = (float) bitmapHeight / (float) data.frameHeight;

                        Rect previewRect = null;
                        Rect boundsRect = null;
                        Rect scaledBoundsRect = null;
                        Rect frameRect = null;
                        Rect rect = null;
                        if (focusAllowed) {
                            // Determine the preview rectangle
                            previewRect = buffers.previewRect;
                            // Zoom 1 uses the whole frame size as the preview rect; other
                            // zooms use a fifth of it. Example: frameWidth 1000 at zoom 5
                            // gives a rect 200 wide starting at imageWidth.
                            activity.setRectBounds(
                                    previewRect,
                                    data.imageWidth,
                                    data.imageHeight,
                                    data.imageWidth + (data.zoom == 1 ? data.frameWidth : (data.frameWidth / 5)),
                                    data.imageHeight + (data.zoom == 1 ? data.frameHeight : (data.frameHeight / 5))
                            );

                            // Focus frame rectangle
                            if ((data.previewWidth != -1) && (data.previewHeight != -1)) {
                                rect = buffers.frameRect;
                                // The focus frame is a fifth of the frame size, or a tenth once
                                // zoom is above 5.
                                activity.setRectBounds(
                                        rect,
                                        data.previewWidth,
                                        data.previewHeight,
                                        data.previewWidth + (data.frameWidth / (data.zoom > 5 ? 10 : 5)),
                                        data.previewHeight + (data.frameHeight / (data.zoom > 5 ? 10 : 5))
                                );
                            }

                            // Focus area rectangle
                            if ((data.focusArea != null) && (data.zoom == 1)) {
                                // The camera's focus area is used only at zoom 1.
                                boundsRect = data.focusArea;
                            }

                            // Check whether the rectangle is held
                            if (retainRect) {
                                // With focus locked, the first focus area seen is stored by
                                // reference in heldRect. Later frames at zoom 1 that report no
                                // area draw the held one instead.
                                if ((heldRect == null) && (data.focusArea != null)) {
                                    heldRect = data.focusArea;
                                } else if ((heldRect != null) && (data.zoom == 1) && (data.focusArea == null)) {
                                    boundsRect = heldRect;
                                }
                            } else {
                                // Unlocking drops the held rect, so deliverResult will not hand it
                                // to the activity.
                                heldRect = null;
                            }

                            // Convert the focus frame to output image coordinates
                            if (rect != null) {
                                // The focus frame is copied into a scratch rect and moved so the
                                // preview origin is 0. It is then scaled from frame units to
                                // bitmap pixels, scaled to overlay pixels with the horizontal
                                // stretch, passed through scaleRectCentered with the zoom, and
                                // above zoom 1 passed through it again with 0.5. Right and bottom
                                // are capped at the last overlay pixel.
                                frameRect = buffers.focusRect;
                                activity.setRectBounds(frameRect, rect.left, rect.top, rect.right, rect.bottom);
                                activity.offsetRect(frameRect, -previewRect.left, -previewRect.top);
                                activity.scaleRect(frameRect, previewToBitmapWidthScale, previewToBitmapHeightScale);
                                activity.scaleRect(frameRect, scale * zoomScale, scale);
                                activity.scaleRectCentered(frameRect, data.zoom, data.zoom, false);
                                if (data.zoom > 1) {
                                    activity.scaleRectCentered(frameRect, 0.5f, 0.5f, true);
                                }
                                frameRect.right = Math.min(frameRect.right, outWidth - 1);
                                frameRect.bottom = Math.min(frameRect.bottom, outHeight - 1);
                            }

                            // Convert the focus area to output image coordinates
                            if (boundsRect != null) {
                                // The focus area goes through the same chain as the frame, without
                                // the 0.5 step.
                                scaledBoundsRect = buffers.boundsRect;
                                activity.setRectBounds(scaledBoundsRect, boundsRect.left, boundsRect.top, boundsRect.right, boundsRect.bottom);
                                activity.offsetRect(scaledBoundsRect, -previewRect.left, -previewRect.top);
                                activity.scaleRect(scaledBoundsRect, previewToBitmapWidthScale, previewToBitmapHeightScale);
                                activity.scaleRect(scaledBoundsRect, scale * zoomScale, scale);
                                activity.scaleRectCentered(scaledBoundsRect, data.zoom, data.zoom, false);
                                scaledBoundsRect.right = Math.min(scaledBoundsRect.right, outWidth - 1);
                                scaledBoundsRect.bottom = Math.min(scaledBoundsRect.bottom, outHeight - 1);

                                // Focus regions are converted in place on the frame object. When
                                // this branch ran, the focus-point drawing further down therefore
                                // reads them already in overlay coordinates.
                                if (data.focusRegions != null) {
                                    for (int i = 0; i < data.focusRegions.length; i++) {
                                        activity.offsetRect(data.focusRegions[i].bounds, -previewRect.left, -previewRect.top);
                                        activity.scaleRect(data.focusRegions[i].bounds, previewToBitmapWidthScale, previewToBitmapHeightScale);
                                        activity.scaleRect(data.focusRegions[i].bounds, scale * zoomScale, scale);
                                        activity.scaleRectCentered(data.focusRegions[i].bounds, data.zoom, data.zoom, false);
                                    }
                                }
                            }
                        }

                        // Check whether the image exists; if it is missing or differs, clear it and draw it again
                        if (
                                        (buffers.overlay != null) &&
                                        (
                                                        (buffers.overlay.getWidth() != outWidth)
                                                        || (buffers.overlay.getHeight() != outHeight)
                                                        || (!buffers.overlay.getConfig().equals(buffers.frame.getConfig()))
                                        )
                        ) {
                            // The overlay and its canvas are kept across frames and replaced only
                            // when the size or config changes. If allocation runs out of memory,
                            // both stay null and so does result.
                            buffers.overlay.recycle();
                            buffers.overlay = null;
                        }

                        // Create the image
                        if (buffers.overlay == null) {
                            try {
                                buffers.overlay = Bitmap.createBitmap(outWidth, outHeight, buffers.frame.getConfig());
                                buffers.canvas = new Canvas(buffers.overlay);
                            } catch (OutOfMemoryError e) {
                                buffers.overlay = null;
                                buffers.canvas = null;
                            }
                        }

                        if (buffers.overlay != null) {
                            // From here on, the result is the overlay, and the canvas draws
                            // straight into its pixels.
                            result = buffers.overlay;
                            Canvas canvas = buffers.canvas;
                            Paint paint = buffers.paint;

                            Rect inputRect = buffers.tmpRect;

                            // From zoom 6 up, only the centre half of the bitmap is used.
                            // 640x480 takes (160,120)-(480,360) and is scaled up to fill the
                            // overlay.
                            if (data.zoom <= 5) {
                                activity.setRectBounds(inputRect, 0, 0, bitmapWidth, bitmapHeight);
                            } else {
                                activity.setRectBounds(inputRect, bitmapWidth / 4, bitmapHeight / 4, (bitmapWidth / 4) + (bitmapWidth / 2), (bitmapHeight / 4) + (bitmapHeight / 2));
                            }
                            Rect outputRect = buffers.overlayRect;
                            activity.setRectBounds(outputRect, 0, 0, outWidth, outHeight);
                            // Drawing the source rect onto the full overlay applies scale and
                            // zoomScale in one step, because outWidth already includes the
                            // horizontal stretch.
                            canvas.drawBitmap(buffers.frame, inputRect, outputRect, paint);

                            // Flip
                            if (flipHorizontal || flipVertical) {
                                long time = SystemClock.elapsedRealtime();
                                // The flip acts on the overlay pixels before any graphics are
                                // drawn. Rectangles drawn later are mirrored by hand so they match
                                // the flipped image.
                                NativeFilters.flip(buffers.overlay, flipHorizontal ? 1 : 0, flipVertical ? 1 : 0);
                                if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("Flip: %dx%d, %d ms", buffers.overlay.getWidth(), buffers.overlay.getHeight(), SystemClock.elapsedRealtime() - time));
                            }

                            // Filters
                            if (filterMode != 0) {
                                long time = SystemClock.elapsedRealtime();
                                // Filters run on the frame pixels before any guide or focus
                                // graphics are drawn, so those colours are not altered by the
                                // filter.
                                switch (filterMode) {
                                    case 1:
                                        NativeFilters.filterContrast(buffers.overlay, false, filterLevel);
                                        break;
                                    case 2:
                                        NativeFilters.filterContrast(buffers.overlay, true, filterLevel);
                                        break;
                                    case 3:
                                        NativeFilters.filterGrayscale(buffers.overlay, filterLevel);
                                        break;
                                    case 4:
                                        NativeFilters.filterChannelMask(buffers.overlay, filterLevel);
                                        break;
                                    case 5:
                                        NativeFilters.filterReview(buffers.overlay, 0);
                                        break;
                                }
                                if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("Filter: %dx%d, %d ms", buffers.overlay.getWidth(), buffers.overlay.getHeight(), SystemClock.elapsedRealtime() - time));
                            }

                            // Grid
                            if (data.zoom == 1) {
                                if (activity.gridMode == 1) {
                                    // Thirds: two vertical lines, then two horizontal ones, four
                                    // floats each. Integer division places them, so a 640x480
                                    // overlay gives x 213 and 426 and y 160 and 320.
                                    float[] pts = buffers.thirdsGridPoints;
                                    int i = 0;

                                    pts[i++] = outWidth * 1 / 3;
                                    pts[i++] = 0;
                                    pts[i++] = outWidth * 1 / 3;
                                    pts[i++] = outHeight;
                                    pts[i++] = outWidth * 2 / 3;
                                    pts[i++] = 0;
                                    pts[i++] = outWidth * 2 / 3;
                                    pts[i++] = outHeight;
                                    pts[i++] = 0;
                                    pts[i++] = outHeight * 1 / 3;
                                    pts[i++] = outWidth;
                                    pts[i++] = outHeight * 1 / 3;
                                    pts[i++] = 0;
                                    pts[i++] = outHeight * 2 / 3;
                                    pts[i++] = outWidth;
                                    pts[i++] = outHeight * 2 / 3;

                                    paint.setPathEffect(null);

                                    // Shadow pass: a line starting at x 0 is horizontal and moves
                                    // down one pixel, and every other line is vertical and moves
                                    // right one pixel. Black is drawn, the offsets are undone, and
                                    // then light grey is drawn on top. Most guides and frames
                                    // below use this same two-pass pattern.
                                    for (i = 0; i < 4; i++) {
                                        if (pts[i * 4] == 0) {
                                            pts[(i * 4) + 1]++;
                                            pts[(i * 4) + 3]++;
                                        } else {
                                            pts[(i * 4) + 0]++;
                                            pts[(i * 4) + 2]++;
                                        }
                                    }
                                    paint.setColor(0xFF000000);
                                    canvas.drawLines(pts, paint);
                                    for (i = 0; i < 4; i++) {
                                        if (pts[i * 4] == 0) {
                                            pts[(i * 4) + 1]--;
                                            pts[(i * 4) + 3]--;
                                        } else {
                                            pts[(i * 4) + 0]--;
                                            pts[(i * 4) + 2]--;
                                        }
                                    }
                                    paint.setColor(0xFFB0B0B0);
                                    canvas.drawLines(pts, paint);
                                } else if (activity.gridMode == 2) {
                                    // Fine grid: five vertical lines at sixths and three
                                    // horizontal lines at quarters, giving eight lines in 32
                                    // floats, with the same shadow pass.
                                    float[] pts = buffers.fineGridPoints;
                                    int i = 0;

                                    pts[i++] = outWidth * 1 / 6;
                                    pts[i++] = 0;
                                    pts[i++] = outWidth * 1 / 6;
                                    pts[i++] = outHeight;
                                    pts[i++] = outWidth * 2 / 6;
                                    pts[i++] = 0;
                                    pts[i++] = outWidth * 2 / 6;
                                    pts[i++] = outHeight;
                                    pts[i++] = outWidth * 3 / 6;
                                    pts[i++] = 0;
                                    pts[i++] = outWidth * 3 / 6;
                                    pts[i++] = outHeight;
                                    pts[i++] = outWidth * 4 / 6;
                                    pts[i++] = 0;
                                    pts[i++] = outWidth * 4 / 6;
                                    pts[i++] = outHeight;
                                    pts[i++] = outWidth * 5 / 6;
                                    pts[i++] = 0;
                                    pts[i++] = outWidth * 5 / 6;
                                    pts[i++] = outHeight;
                                    pts[i++] = 0;
                                    pts[i++] = outHeight * 1 / 4;
                                    pts[i++] = outWidth;
                                    pts[i++] = outHeight * 1 / 4;
                                    pts[i++] = 0;
                                    pts[i++] = outHeight * 2 / 4;
                                    pts[i++] = outWidth;
                                    pts[i++] = outHeight * 2 / 4;
                                    pts[i++] = 0;
                                    pts[i++] = outHeight * 3 / 4;
                                    pts[i++] = outWidth;
                                    pts[i++] = outHeight * 3 / 4;

                                    paint.setPathEffect(null);

                                    for (i = 0; i < 8; i++) {
                                        if (pts[i * 4] == 0) {
                                            pts[(i * 4) + 1]++;
                                            pts[(i * 4) + 3]++;
                                        } else {
                                            pts[(i * 4) + 0]++;
                                            pts[(i * 4) + 2]++;
                                        }
                                    }
                                    paint.setColor(0xFF000000);
                                    canvas.drawLines(pts, paint);
                                    for (i = 0; i < 8; i++) {
                                        if (pts[i * 4] == 0) {
                                            pts[(i * 4) + 1]--;
                                            pts[(i * 4) + 3]--;
                                        } else {
                                            pts[(i * 4) + 0]--;
                                            pts[(i * 4) + 2]--;
                                        }
                                    }
                                    paint.setColor(0xFFB0B0B0);
                                    canvas.drawLines(pts, paint);

                                } else if (activity.gridMode == 3 || activity.gridMode == 4 || activity.gridMode == 5) {
                                    // The aspect masks darken the area outside a 4:3, 16:9 or
                                    // 2.35:1 frame with half-transparent black.
                                    float marginRatioX = 0;
                                    float marginRatioY = 0;

                                    switch (activity.gridMode) {
                                        case 3:
                                            marginRatioX = 4;
                                            marginRatioY = 3;
                                            break;
                                        case 4:
                                            marginRatioX = 16;
                                            marginRatioY = 9;
                                            break;
                                        case 5:
                                            marginRatioX = 2.35f;
                                            marginRatioY = 1;
                                            break;
                                    }

                                    // altHeight is the frame height at full width, and altWidth is
                                    // the frame width at full height. Example: 640x480 with 16:9
                                    // gives altHeight 360, so the bands run 0 to 60 and 420 to
                                    // 480. When altHeight is not smaller, side bands are used
                                    // instead. For 4:3 on 640x480, altWidth is 640 and both bands
                                    // have zero width.
                                    int altHeight = (int) (outWidth * marginRatioY / marginRatioX);
                                    int altWidth = (int) (outHeight * marginRatioX / marginRatioY);
                                    // The two scratch rects are reused as the bands, since the
                                    // frame has already been drawn through overlayRect.
                                    Rect top = buffers.tmpRect;
                                    Rect bottom = buffers.overlayRect;

                                    if (altHeight < outHeight) {
                                        activity.setRectBounds(top, 0, 0, outWidth, (outHeight - altHeight) / 2);
                                        activity.setRectBounds(bottom, 0, outHeight - top.bottom, outWidth, outHeight);
                                    } else {
                                        activity.setRectBounds(top, 0, 0, (outWidth - altWidth) / 2, outHeight);
                                        activity.setRectBounds(bottom, outWidth - top.right, 0, outWidth, outHeight);
                                    }

                                    paint.setStyle(Paint.Style.FILL);
                                    paint.setColor(0x80000000);
                                    canvas.drawRect(top, paint);
                                    canvas.drawRect(bottom, paint);

                                    // Each band gets a black line one pixel inside it and a light
                                    // grey line on its edge.
                                    if (altHeight < outHeight) {
                                        paint.setColor(0xFF000000);
                                        canvas.drawLine(top.left, top.bottom - 1, top.right, top.bottom - 1, paint);
                                        canvas.drawLine(bottom.left, bottom.top + 1, bottom.right, bottom.top + 1, paint);
                                        paint.setColor(0xFFB0B0B0);
                                        canvas.drawLine(top.left, top.bottom, top.right, top.bottom, paint);
                                        canvas.drawLine(bottom.left, bottom.top, bottom.right, bottom.top, paint);
                                    } else {
                                        paint.setColor(0xFF000000);
                                        canvas.drawLine(top.right - 1, top.top, top.right - 1, top.bottom, paint);
                                        canvas.drawLine(bottom.left + 1, bottom.top, bottom.left + 1, bottom.bottom, paint);
                                        paint.setColor(0xFFB0B0B0);
                                        canvas.drawLine(top.right, top.top, top.right, top.bottom, paint);
                                        canvas.drawLine(bottom.left, bottom.top, bottom.left, bottom.bottom, paint);
                                    }
                                } else if (activity.gridMode == 9 && data.levelAvailable) {
                                    // Electronic level
                                    int centerX = outWidth / 2;
                                    // Level geometry: the radius is a quarter of the height, and
                                    // the pitch rails sit a quarter of the width either side of
                                    // centre. Example: 640x480 gives centre (320, 240), radius
                                    // 120, rails at x 160 and 480, and ticks 20 long.
                                    int centerY = outHeight / 2;
                                    int radius = outHeight / 4;
                                    int halfWidth = outWidth / 4;
                                    int tick = radius / 6;

                                    paint.setPathEffect(null);

                                    // Correct the roll for the device orientation and normalise the angles
                                    if (data.orientation == Orientation.PortraitLeft) {
                                        // Roll and pitch are in hundredths of a degree, since
                                        // 18000 maps to pi below. The device orientation is
                                        // subtracted in quarter turns, and anything from 18000 up
                                        // loses a full turn. Java's % keeps the sign, so negative
                                        // values stay negative. Example: PortraitLeft with roll
                                        // 30000 gives 21000, then -15000. These changes are
                                        // written back to the frame object.
                                        data.roll -= 9000;
                                    }
                                    if (data.orientation == Orientation.LandscapeUpsideDown) {
                                        data.roll -= 18000;
                                    }
                                    if (data.orientation == Orientation.PortraitRight) {
                                        data.roll -= 27000;
                                    }
                                    data.roll %= 36000;
                                    if (data.roll >= 18000) {
                                        data.roll -= 36000;
                                    }
                                    data.pitch %= 36000;
                                    if (data.pitch >= 18000) {
                                        data.pitch -= 36000;
                                    }

                                    // Scale circle (shadow first, then the circle itself)
                                    paint.setStyle(Paint.Style.STROKE);
                                    paint.setStrokeWidth(2.0f);
                                    paint.setAntiAlias(true);
                                    paint.setColor(0xFF000000);
                                    canvas.drawCircle(centerX, centerY, radius, paint);
                                    // Ticks fall every 15 degrees, from seven eighths of the
                                    // radius to the rim, skipping 0 and 180 degrees where the
                                    // horizon line runs. Canvas y grows downwards, so sine terms
                                    // are subtracted from centerY.
                                    for (int i = 0; i < 24; i++) {
                                        if ((i != 0) && (i != 12)) {
                                            double angle = i * 15 * Math.PI / 180.0;
                                            double inner = radius * 7 / 8;
                                            canvas.drawLine((int) (Math.cos(angle) * inner) + centerX, centerY - (int) (inner * Math.sin(angle)),
                                                    (int) (Math.cos(angle) * radius) + centerX, centerY - (int) (Math.sin(angle) * radius), paint);
                                        }
                                    }
                                    // The horizon line is a hairline without anti-aliasing, drawn
                                    // one pixel lower for the shadow.
                                    paint.setAntiAlias(false);
                                    paint.setStrokeWidth(0.0f);
                                    canvas.drawLine(centerX - halfWidth, centerY + 1, centerX + halfWidth, centerY + 1, paint);
                                    paint.setAntiAlias(true);
                                    paint.setColor(0xFFB0B0B0);
                                    canvas.drawCircle(centerX, centerY, radius, paint);
                                    for (int i = 0; i < 24; i++) {
                                        if ((i != 0) && (i != 12)) {
                                            double angle = i * 15 * Math.PI / 180.0;
                                            double inner = radius * 7 / 8;
                                            canvas.drawLine((int) (Math.cos(angle) * inner) + centerX, centerY - (int) (inner * Math.sin(angle)),
                                                    (int) (Math.cos(angle) * radius) + centerX, centerY - (int) (Math.sin(angle) * radius), paint);
                                        }
                                    }
                                    paint.setAntiAlias(false);
                                    canvas.drawLine(centerX - halfWidth, centerY, centerX + halfWidth, centerY, paint);

                                    // Roll indicator line
                                    paint.setAntiAlias(true);
                                    // The roll line is a diameter at the roll angle, with its
                                    // shadow one pixel lower. Example: roll 4500 gives pi / 4, or
                                    // 45 degrees. It is green only when roll is exactly 0, and red
                                    // otherwise.
                                    double rollAngle = data.roll * Math.PI / 18000.0;
                                    paint.setColor(0xFF000000);
                                    canvas.drawLine(centerX - (int) (Math.cos(rollAngle) * radius), (int) (Math.sin(rollAngle) * radius) + centerY + 1,
                                            (int) (Math.cos(rollAngle) * radius) + centerX, centerY - (int) (Math.sin(rollAngle) * radius) + 1, paint);
                                    if (data.roll == 0) {
                                        paint.setColor(0xFF00FF33);
                                    } else {
                                        paint.setColor(0xFFFF0033);
                                    }
                                    canvas.drawLine(centerX - (int) (Math.cos(rollAngle) * radius), (int) (Math.sin(rollAngle) * radius) + centerY,
                                            (int) (Math.cos(rollAngle) * radius) + centerX, centerY - (int) (Math.sin(rollAngle) * radius), paint);
                                    paint.setAntiAlias(false);

                                    // Pitch scale
                                    paint.setColor(0xFF000000);
                                    // Pitch rails get six ticks above and six below centre on each
                                    // rail at radius * i / 6, plus the vertical rail lines, with
                                    // the shadow pass drawn first.
                                    for (int i = 1; i <= 6; i++) {
                                        int offset = radius * i / 6;
                                        canvas.drawLine(centerX - halfWidth, centerY - offset + 1, centerX - halfWidth + tick, centerY - offset + 1, paint);
                                        canvas.drawLine(centerX - halfWidth, centerY + offset + 1, centerX - halfWidth + tick, centerY + offset + 1, paint);
                                        canvas.drawLine(centerX + halfWidth - tick, centerY - offset + 1, centerX + halfWidth + 1, centerY - offset + 1, paint);
                                        canvas.drawLine(centerX + halfWidth - tick, centerY + offset + 1, centerX + halfWidth + 1, centerY + offset + 1, paint);
                                    }
                                    canvas.drawLine(centerX - halfWidth + 1, centerY - radius, centerX - halfWidth + 1, centerY + radius + 1, paint);
                                    canvas.drawLine(centerX + halfWidth, centerY - radius, centerX + halfWidth, centerY + radius + 1, paint);
                                    paint.setColor(0xFFB0B0B0);
                                    for (int i = 1; i <= 6; i++) {
                                        int offset = radius * i / 6;
                                        canvas.drawLine(centerX - halfWidth, centerY - offset, centerX - halfWidth + tick, centerY - offset, paint);
                                        canvas.drawLine(centerX - halfWidth, centerY + offset, centerX - halfWidth + tick, centerY + offset, paint);
                                        canvas.drawLine(centerX + halfWidth - tick, centerY - offset, centerX + halfWidth, centerY - offset, paint);
                                        canvas.drawLine(centerX + halfWidth - tick, centerY + offset, centerX + halfWidth, centerY + offset, paint);
                                    }
                                    canvas.drawLine(centerX - halfWidth, centerY - radius, centerX - halfWidth, centerY + radius + 1, paint);
                                    canvas.drawLine(centerX + halfWidth - 1, centerY - radius, centerX + halfWidth - 1, centerY + radius + 1, paint);

                                    // Pitch indicator
                                    if (data.pitch == 0) {
                                        paint.setColor(0xFF000000);
                                        canvas.drawLine(centerX - halfWidth, centerY + 1, centerX - halfWidth + tick, centerY + 1, paint);
                                        canvas.drawLine(centerX + halfWidth - tick, centerY + 1, centerX + halfWidth, centerY + 1, paint);
                                        paint.setColor(0xFF00FF33);
                                        canvas.drawLine(centerX - halfWidth, centerY, centerX - halfWidth + tick, centerY, paint);
                                        canvas.drawLine(centerX + halfWidth - tick, centerY, centerX + halfWidth, centerY, paint);
                                    } else if ((data.pitch >= -9000) && (data.pitch <= 9000)) {
                                        // A non-zero pitch within plus or minus 9000 moves the red
                                        // ticks by pitch * radius / 9000, upwards for positive
                                        // values. Example: pitch 4500 with radius 120 puts them 60
                                        // px above centre. Outside that range, no pitch marker is
                                        // drawn.
                                        int pitchOffset = data.pitch * radius / 9000;
                                        paint.setColor(0xFF000000);
                                        canvas.drawLine(centerX - halfWidth, centerY - pitchOffset + 1, centerX - halfWidth + tick, centerY - pitchOffset + 1, paint);
                                        canvas.drawLine(centerX + halfWidth - tick, centerY - pitchOffset + 1, centerX + halfWidth, centerY - pitchOffset + 1, paint);
                                        paint.setColor(0xFFFF0033);
                                        canvas.drawLine(centerX - halfWidth, centerY - pitchOffset, centerX - halfWidth + tick, centerY - pitchOffset, paint);
                                        canvas.drawLine(centerX + halfWidth - tick, centerY - pitchOffset, centerX + halfWidth, centerY - pitchOffset, paint);
                                    }
                                }
                            }

                            // Focus frame
                            if (
                                            focusAllowed &&
                                            activity.isFocusFrameMode(data.afMode) &&
                                            (frameRect != null) &&
                                            (data.zoom < 10) &&
                                            !hideOverlays
                            ) {
                                // The converted frameRect is copied to scratch and mirrored to
                                // match the flipped pixels. It is drawn blue once the touch has
                                // become a hold, and white otherwise. It is skipped from zoom 10
                                // up and in fullscreen.
                                Rect inner = buffers.tmpRect;
                                activity.setRectBounds(inner, frameRect.left, frameRect.top, frameRect.right, frameRect.bottom);
                                if (flipHorizontal) activity.mirrorRectHorizontally(inner, outWidth);
                                if (flipVertical) activity.mirrorRectVertically(inner, outHeight);
                                paint.setStyle(Paint.Style.STROKE);
                                paint.setPathEffect(null);
                                activity.offsetRect(inner, 1, 1);
                                paint.setColor(0xFF000000);
                                canvas.drawRect(inner, paint);
                                activity.offsetRect(inner, -1, -1);
                                if (focusHeld) {
                                    paint.setColor(0xFF0000FF);
                                } else {
                                    paint.setColor(0xFFFFFFFF);
                                }
                                canvas.drawRect(inner, paint);
                            }

                            // Focus areas
                            if (
                                            focusAllowed &&
                                            (data.afMode == 0) &&
                                            (data.zoom == 1) &&
                                            !hideOverlays
                            ) {
                                // AF mode 0 draws the activity's fixed focus areas. Their bounds
                                // are scaled from frame units to overlay pixels without the
                                // preview offset. Focus is solid green, Visible is solid grey, and
                                // any other state is dashed blue, shadow included.
                                for (int i = 0; i < activity.focusAreas.length; i++) {
                                    Rect inner = buffers.tmpRect;
                                    activity.setRectBounds(inner, activity.focusAreas[i].bounds.left, activity.focusAreas[i].bounds.top, activity.focusAreas[i].bounds.right, activity.focusAreas[i].bounds.bottom);
                                    activity.scaleRect(inner, previewToBitmapWidthScale, previewToBitmapHeightScale);
                                    activity.scaleRect(inner, scale * zoomScale, scale);
                                    if (flipHorizontal) activity.mirrorRectHorizontally(inner, outWidth);
                                    if (flipVertical) activity.mirrorRectVertically(inner, outHeight);
                                    paint.setStyle(Paint.Style.STROKE);
                                    if (activity.focusAreas[i].state == FocusState.Focus) {
                                        paint.setPathEffect(null);
                                    } else if (activity.focusAreas[i].state == FocusState.Visible) {
                                        paint.setPathEffect(null);
                                    } else {
                                        paint.setPathEffect(buffers.dashEffect);
                                    }
                                    activity.offsetRect(inner, 1, 1);
                                    paint.setColor(0xFF000000);
                                    canvas.drawRect(inner, paint);
                                    activity.offsetRect(inner, -1, -1);
                                    if (activity.focusAreas[i].state == FocusState.Focus) {
                                        paint.setColor(0xFF00FF00);
                                    } else if (activity.focusAreas[i].state == FocusState.Visible) {
                                        paint.setColor(0xFFB0B0B0);
                                    } else {
                                        paint.setColor(0xFF0000FF);
                                    }
                                    canvas.drawRect(inner, paint);
                                }
                            }

                            // Draw the focus area frame
                            if (
                                            (data.afMode == 1) &&
                                            (boundsRect != null) &&
                                            !hideOverlays
                            ) {
                                // boundsRect is assigned only inside the focusAllowed branch, so
                                // scaledBoundsRect is always set when this runs. The frame is
                                // green on focus, red on failure, and white otherwise.
                                Rect inner = buffers.tmpRect;
                                activity.setRectBounds(inner, scaledBoundsRect.left, scaledBoundsRect.top, scaledBoundsRect.right, scaledBoundsRect.bottom);

                                if (flipHorizontal) activity.mirrorRectHorizontally(inner, outWidth);
                                if (flipVertical) activity.mirrorRectVertically(inner, outHeight);

                                paint.setStyle(Paint.Style.STROKE);
                                paint.setPathEffect(null);
                                activity.offsetRect(inner, 1, 1);
                                paint.setColor(0xFF000000);
                                canvas.drawRect(inner, paint);
                                activity.offsetRect(inner, -1, -1);

                                if (data.focusState == FocusState.Focus) {
                                    paint.setColor(0xFF00FF00);
                                } else if (data.focusState == FocusState.Fail) {
                                    paint.setColor(0xFFFF0000);
                                } else {
                                    paint.setColor(0xFFFFFFFF);
                                }
                                canvas.drawRect(inner, paint);
                            }

                            // Draw the focus points
                            if (
                                            ((data.afMode == 2) || (data.afMode == 3)) &&
                                            (data.zoom == 1) &&
                                            (data.focusRegions != null) &&
                                            !hideOverlays
                            ) {
                                // AF modes 2 and 3: combined starts inverted (left outWidth, top
                                // outHeight, right 0, bottom 0), so the min and max below grow it
                                // around every area region whose state is not None.
                                Rect area = buffers.tmpRect;
                                Rect combined = buffers.overlayRect;
                                activity.setRectBounds(combined, outWidth, outHeight, 0, 0);
                                boolean fail = false;

                                // Combine the focused and selected areas
                                int focusedCount = 0;
                                // fail is raised by any failed region, faces included.
                                for (int i = 0; i < data.focusRegions.length; i++) {
                                    if (data.focusRegions[i].state == FocusState.Fail) {
                                        fail = true;
                                    }
                                    if (
                                                    (data.focusRegions[i].category == FocusTarget.Area) &&
                                                    (data.focusRegions[i].state != FocusState.None)
                                    ) {
                                        focusedCount++;

                                        activity.setRectBounds(area, data.focusRegions[i].bounds.left, data.focusRegions[i].bounds.top, data.focusRegions[i].bounds.right, data.focusRegions[i].bounds.bottom);
                                        if (flipHorizontal) activity.mirrorRectHorizontally(area, outWidth);
                                        if (flipVertical) activity.mirrorRectVertically(area, outHeight);
                                        combined.left = Math.min(area.left, combined.left);
                                        combined.top = Math.min(area.top, combined.top);
                                        combined.right = Math.max(area.right, combined.right);
                                        combined.bottom = Math.max(area.bottom, combined.bottom);
                                    }
                                }

                                // If only some areas are active, draw a frame around the combined area
                                if (
                                                (focusedCount > 0) &&
                                                (focusedCount < data.focusRegions.length) &&
                                                (
                                                                (combined.left != outWidth) || (combined.top != outHeight) ||
                                                                                (combined.right != 0) || (combined.bottom != 0)
                                                )
                                ) {
                                    // The union outline is drawn only when some, but not all,
                                    // regions are active area regions, and it is padded by 4 px on
                                    // each side. It is red if any region failed, and white
                                    // otherwise.
                                    paint.setStyle(Paint.Style.STROKE);
                                    paint.setPathEffect(null);
                                    combined.left -= 4;
                                    combined.top -= 4;
                                    combined.right += 4;
                                    combined.bottom += 4;
                                    activity.offsetRect(combined, 1, 1);
                                    paint.setColor(0xFF000000);
                                    canvas.drawRect(combined, paint);
                                    activity.offsetRect(combined, -1, -1);
                                    if (fail) {
                                        paint.setColor(0xFFFF0000);
                                    } else {
                                        paint.setColor(0xFFFFFFFF);
                                    }
                                    canvas.drawRect(combined, paint);
                                }

                                // Draw the focused areas
                                for (int i = 0; i < data.focusRegions.length; i++) {
                                    // Each area region in focus is drawn on its own in green over
                                    // the outline.
                                    if (
                                                    (data.focusRegions[i].category == FocusTarget.Area) &&
                                                    (data.focusRegions[i].state == FocusState.Focus)
                                    ) {
                                        activity.setRectBounds(area, data.focusRegions[i].bounds.left, data.focusRegions[i].bounds.top, data.focusRegions[i].bounds.right, data.focusRegions[i].bounds.bottom);
                                        if (flipHorizontal) activity.mirrorRectHorizontally(area, outWidth);
                                        if (flipVertical) activity.mirrorRectVertically(area, outHeight);
                                        paint.setStyle(Paint.Style.STROKE);
                                        paint.setPathEffect(null);

                                        activity.offsetRect(area, 1, 1);
                                        paint.setColor(0xFF000000);
                                        canvas.drawRect(area, paint);
                                        activity.offsetRect(area, -1, -1);
                                        paint.setColor(0xFF00FF00);
                                        canvas.drawRect(area, paint);
                                    }
                                }

                                // Draw face frames
                                for (int i = 0; i < data.focusRegions.length; i++) {
                                    // Faces are drawn in every state: None as dashed blue, Visible
                                    // white, Fail red and Focus green. Each shadow uses the same
                                    // dash as its frame.
                                    if (data.focusRegions[i].category == FocusTarget.Face) {
                                        activity.setRectBounds(area, data.focusRegions[i].bounds.left, data.focusRegions[i].bounds.top, data.focusRegions[i].bounds.right, data.focusRegions[i].bounds.bottom);
                                        if (flipHorizontal) activity.mirrorRectHorizontally(area, outWidth);
                                        if (flipVertical) activity.mirrorRectVertically(area, outHeight);
                                        paint.setStyle(Paint.Style.STROKE);

                                        PathEffect pathEffect = null;
                                        int color = 0x00000000;

                                        switch (data.focusRegions[i].state) {
                                            case None:
                                                pathEffect = buffers.dashEffect;
                                                color = 0xFF0000FF;
                                                break;
                                            case Visible:
                                                pathEffect = null;
                                                color = 0xFFFFFFFF;
                                                break;
                                            case Fail:
                                                pathEffect = null;
                                                color = 0xFFFF0000;
                                                break;
                                            case Focus:
                                                pathEffect = null;
                                                color = 0xFF00FF00;
                                                break;
                                        }

                                        paint.setPathEffect(pathEffect);
                                        activity.offsetRect(area, 1, 1);
                                        paint.setColor(0xFF000000);
                                        canvas.drawRect(area, paint);
                                        activity.offsetRect(area, -1, -1);
                                        paint.setColor(color);
                                        canvas.drawRect(area, paint);
                                    }
                                }
                            }

                            // Draw histograms
                            if ((data.zoom == 1) && (data.luminanceHistogram != null) && (data.redHistogram != null) && (data.greenHistogram != null) && (data.blueHistogram != null) && !hideOverlays) {
                                // Draw the luminance histogram
                                if (activity.histogramMode == 1) {
                                    // The histogram box sits 4 px from the right edge and 4 px
                                    // below the top bar. Example with histogramScale 1: it spans
                                    // outWidth - 261 to outWidth - 5 and is 165 high; with scale 2
                                    // it is 128 by 82.
                                    int margin = topBarHeight + 4;
                                    int sizeX = 256 / activity.histogramScale;
                                    int sizeY = 165 / activity.histogramScale;
                                    int offsetX = 4;
                                    Rect tmp = buffers.tmpRect;
                                    int left = (outWidth - offsetX - 1) - (sizeX * 1);
                                    int top = (sizeY * 0) + margin;
                                    int right = (outWidth - offsetX - 1) - (sizeX * 0);
                                    int bottom = margin + (sizeY * 1);
                                    activity.setRectBounds(tmp, left, top, right, bottom);
                                    drawHistogram(data.luminanceHistogram, 0xFF808080, canvas, tmp);
                                    // Draw the RGB histograms
                                } else if (activity.histogramMode == 2) {
                                    // RGB mode stacks red, green and blue boxes, each 55 /
                                    // histogramScale high and each starting where the one before
                                    // ends.
                                    int margin = topBarHeight + 4;
                                    int sizeX = 256 / activity.histogramScale;
                                    int sizeY = 55 / activity.histogramScale;
                                    int offsetX = 4;
                                    Rect tmp = buffers.tmpRect;
                                    activity.setRectBounds(tmp, (outWidth - offsetX - 1) - (sizeX * 1), (sizeY * 0) + margin, (outWidth - offsetX - 1) - (sizeX * 0), (sizeY * 1) + margin);
                                    drawHistogram(data.redHistogram, 0xFF800000, canvas, tmp);
                                    activity.setRectBounds(tmp, (outWidth - offsetX - 1) - (sizeX * 1), (sizeY * 1) + margin, (outWidth - offsetX - 1) - (sizeX * 0), (sizeY * 2) + margin);
                                    drawHistogram(data.greenHistogram, 0xFF008000, canvas, tmp);
                                    activity.setRectBounds(tmp, (outWidth - offsetX - 1) - (sizeX * 1), (sizeY * 2) + margin, (outWidth - offsetX - 1) - (sizeX * 0), (sizeY * 3) + margin);
                                    drawHistogram(data.blueHistogram, 0xFF000080, canvas, tmp);
                                }
                            }

                            // Draw the segmented indicator bars
                            if ((data.zoom == 1) && (data.hasMeter) && showLevelDial) {
                                // Meter bars: 22 columns, each two steps wide with a one-step gap,
                                // so a column advances three steps. There are three rows (markers,
                                // meter1, meter2) at step offsets 0, 2 and 4 from top. top sits
                                // ten steps plus the bottom bar above the bottom of the overlay.
                                Rect inner = buffers.tmpRect;
                                paint.setPathEffect(null);
                                int step = stepHeight;
                                int top = outHeight - (step * 5) - bottomBarHeight - (step * 5);
                                int left = (step * 5);
                                int colCount = 22;
                                int width = step * 2;
                                for (int i = 0; i < colCount; i++) {
                                    int close = 0;
                                    int color = 0;
                                    // Segment colours: columns 0 to 13 are white, 14 to 20 yellow,
                                    // and 21 red.
                                    if (i == 21) close = 2;
                                    else if (i >= 14) close = 1;
                                    switch (close) {
                                        case 2:
                                            color = 0xFFFF0000;
                                            break;
                                        case 1:
                                            color = 0xFFFFFF00;
                                            break;
                                        case 0:
                                            color = 0xFFFFFFFF;
                                            break;
                                    }
                                    // The marker row holds only columns 0, 14 and 21, filled
                                    // white, green and red with black outlines.
                                    if ((i == 0) || (i == 14) || (i == 21)) {
                                        activity.setRectBounds(inner, left, top, left + width, top + step);
                                        paint.setStyle(Paint.Style.FILL);
                                        switch (i) {
                                            case 0:
                                                paint.setColor(0xFFFFFFFF);
                                                break;
                                            case 14:
                                                paint.setColor(0xFF00FF00);
                                                break;
                                            case 21:
                                                paint.setColor(0xFFFF0000);
                                                break;
                                        }
                                        canvas.drawRect(inner, paint);
                                        paint.setStyle(Paint.Style.STROKE);
                                        paint.setColor(0xFF000000);
                                        canvas.drawRect(inner, paint);
                                    }
                                    // A meter segment lights when (meter + 42) / 2 reaches its
                                    // column, and the peak segment lights on its own. Example:
                                    // meter1 -12 gives 15, lighting columns 0 to 15, and meter 0
                                    // gives 21, lighting all 22. Integer division truncates
                                    // towards zero, so -43 also gives 0.
                                    if ((((data.meter1 + 42) / 2) >= i) || (((data.meterPeak1 + 42) / 2) == i)) {
                                        activity.setRectBounds(inner, left, top + (step * 2), left + width, top + (step * 3));
                                        paint.setStyle(Paint.Style.FILL);
                                        paint.setColor(color);
                                        canvas.drawRect(inner, paint);
                                        paint.setStyle(Paint.Style.STROKE);
                                        paint.setColor(0xFF000000);
                                        canvas.drawRect(inner, paint);
                                    }
                                    if ((((data.meter2 + 42) / 2) >= i) || (((data.meterPeak2 + 42) / 2) == i)) {
                                        activity.setRectBounds(inner, left, top + (step * 4), left + width, top + (step * 5));
                                        paint.setStyle(Paint.Style.FILL);
                                        paint.setColor(color);
                                        canvas.drawRect(inner, paint);
                                        paint.setStyle(Paint.Style.STROKE);
                                        paint.setColor(0xFF000000);
                                        canvas.drawRect(inner, paint);
                                    }
                                    left += width;
                                    left += step;
                                }
                            }

                            // Draw the timer
                            if ((data.zoom == 1) && (activity.holdingCapture) && (activity.captureStartTime > 0)) {
                                // Wall-clock time since captureStartTime is split into hours,
                                // minutes, seconds and milliseconds, and hours do not wrap.
                                // Example: 3723456 ms gives 01:02:03.456.
                                long diff = System.currentTimeMillis() - activity.captureStartTime;
                                long ms = diff % 1000;
                                diff /= 1000;
                                long sec = diff % 60;
                                diff /= 60;
                                long min = diff % 60;
                                diff /= 60;
                                long hrs = diff;

                                String text = String.format(Locale.ENGLISH, "%02d:%02d:%02d.%03d", hrs, min, sec, ms);
                                float density = activity.getResources().getDisplayMetrics().density;
                                paint.setPathEffect(null);
                                paint.setStyle(Paint.Style.FILL);
                                // setFlags replaces all paint flags. They are set back to 0 after
                                // the text, which also leaves anti-aliasing off for later draws
                                // with this paint.
                                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                                paint.setTextSize(14.0f * density);
                                Rect bounds = buffers.tmpRect;
                                Rect bounds2 = buffers.overlayRect;
                                // The text is placed using a fixed template string, with the width
                                // of "00" as the right margin, so it does not shift as digits
                                // change. bottomBarHeight keeps it above the bottom controls.
                                paint.getTextBounds("00:00:00.000", 0, 12, bounds);
                                paint.getTextBounds("00", 0, 2, bounds2);
                                paint.setColor(0xFF000000);
                                // Black copies at the eight neighbouring one-pixel offsets outline
                                // the white text.
                                for (int d = -1; d <= 1; d++) {
                                    for (int e = -1; e <= 1; e++) {
                                        if (!((d == 0) && (e == 0))) {
                                            canvas.drawText(text, d + (outWidth - bounds.width() - bounds2.width()), e + (outHeight - bounds.height() - bottomBarHeight), paint);
                                        }
                                    }
                                }
                                paint.setColor(0xFFFFFFFF);
                                canvas.drawText(text, outWidth - bounds.width() - bounds2.width(), outHeight - bounds.height() - bottomBarHeight, paint);
                                paint.setFlags(0);
                            }

                            // Choose and set the appropriate scale type
                            if (fitCenter) {
                                // FIT_CENTER lets the ImageView upscale the overlay drawn at
                                // bitmap resolution. Otherwise the overlay already fits the view
                                // and is centred without scaling.
                                buffers.scaleType = ImageView.ScaleType.FIT_CENTER;
                            } else {
                                buffers.scaleType = ImageView.ScaleType.CENTER;
                            }
                            // The locals are copied into the fields that deliverResult publishes.
                            // contentRect and focusRect refer to the buffers' own rects, and the
                            // preview rect is in camera frame units.
                            this.fitCenter = fitCenter;
                            this.scale = scale;
                            this.fitScale = fitScale;
                            this.outWidth = outWidth;
                            this.outHeight = outHeight;
                            this.viewWidth = viewWidth;
                            this.viewHeight = viewHeight;
                            this.sourceWidth = data.frameWidth;
                            this.sourceHeight = data.frameHeight;
                            this.contentRect = previewRect;
                            this.focusRect = rect;
                            this.zoomLevel = data.zoom;
                            this.rendered = true;
                        } else {
                            // Fallback
                            result = buffers.frame;
                            // With incomplete metadata, the decoded frame is shown unchanged with
                            // CENTER_INSIDE. rendered stays false, so the activity keeps its
                            // previous geometry.
                            buffers.scaleType = ImageView.ScaleType.CENTER_INSIDE;
                        }
                    }
                }
            } catch (Exception e) {
                // Exception handling
                PtpDeviceDetector.logException(e);
                // Any exception is logged, and this frame yields no bitmap.
                result = null;
            }
            // Render time covers decoding and drawing; latency is measured from the frame's
            // startMillis on the uptime clock.
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("GC_ LVIMAGE RENDER TIME: " + (SystemClock.elapsedRealtime() - startTime) + " ms; LATENCY: " + (SystemClock.uptimeMillis() - data.startMillis) + " ms");
        } finally {
            // This runs on every path out of the render, errors included. It marks the buffers
            // active again and releases the frame.
            buffers.setActive(true);
            data.release();
        }
        return result;
    }

    /**
     * Layout fields reach the activity only when rendered is true. A held focus region is handed
     * over only when the activity has none. A touch that became a hold during this task sets
     * touchHeld and calls the touch listener with a null view and event. onFrameReady is called on
     * every path, even with a null bitmap.
     */
    protected void deliverResult(Bitmap output) {

        if (rendered) {
            activity.focusFrameActive = focusActive;
            activity.fitCenter = fitCenter;
            activity.overlayScale = scale;
            activity.fitScale = fitScale;
            activity.renderWidth = outWidth;
            activity.renderHeight = outHeight;
            activity.viewWidth = viewWidth;
            activity.viewHeight = viewHeight;
            activity.sourceWidth = sourceWidth;
            activity.sourceHeight = sourceHeight;
            activity.previewRect = contentRect;
            activity.focusFrameRect = focusRect;
            activity.liveViewZoom = zoomLevel;

            if ((activity.focusRegion == null) && (heldRect != null)) {
                activity.focusRegion = heldRect;
            }

            if (focusHeld) {
                if (focusHeld && !wasFocusHeld) {
                    activity.touchHeld = focusHeld;
                    activity.liveViewTouchListener.onTouch(null, null);
                }
            }
        }

        activity.onFrameReady(this, output);
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The cast needs the array passed in to be an ImageFrame array, not a plain Object array.
        return renderBitmap((ImageFrame[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Bitmap)result);
    }

    @Override
    protected void onPreExecute() {

        // Copies everything the render reads from the activity's fields into this task, so the
        // render works from this snapshot. Rects are copied with new Rect, so later changes in the
        // activity do not move them.
        retainRect = activity.focusLocked;
        filterMode = activity.filterType;
        filterLevel = activity.filterColor;

        // Reset here; only a completed overlay render sets it again.
        rendered = false;

        focusActive = activity.focusFrameActive;
        fitCenter = activity.fitCenter;
        scale = activity.overlayScale;
        fitScale = activity.fitScale;
        outWidth = activity.renderWidth;
        outHeight = activity.renderHeight;
        viewWidth = activity.viewWidth;
        viewHeight = activity.viewHeight;
        sourceWidth = activity.sourceWidth;
        sourceHeight = activity.sourceHeight;
        contentRect = (activity.previewRect != null) ? new Rect(activity.previewRect) : null;
        focusRect = (activity.focusFrameRect != null) ? new Rect(activity.focusFrameRect) : null;
        zoomLevel = activity.liveViewZoom;
        // Hold detection starts from the recorded touch-down time and from whether the touch was
        // already a hold when the task started.
        focusStartTime = activity.touchDownTime;
        focusHeld = activity.touchHeld;
        wasFocusHeld = activity.touchHeld;
        offsetX = activity.focusX;
        offsetY = activity.focusY;
        heldRect = (activity.focusRegion != null) ? new Rect(activity.focusRegion) : null;
        hideOverlays = activity.fullscreen;
        flipHorizontal = activity.mirrorHorizontal;
        flipVertical = activity.mirrorVertical;

        // Bar heights count only while the controls are expanded; otherwise histograms, meter bars
        // and the timer use the full overlay edges.
        if (activity.controlsExpanded) {
            topBarHeight = activity.focusControlsLayout.getHeight();
            bottomBarHeight = activity.focusPullControlsLayout.getHeight();
        } else {
            topBarHeight = 0;
            bottomBarHeight = 0;
        }
        // Level dial unit size, e.g. a 240 px level view gives 20 px steps.
        stepHeight = activity.levelView.getHeight() / 12;
        // Meter bars also need flashAvailable plus either holdingCapture or focusModeFlag, on top
        // of the per-frame meter and zoom checks.
        showLevelDial = activity.flashAvailable && (activity.holdingCapture || activity.focusModeFlag);
    }
}
