/*
 * Holds one decoded live-view frame and the metadata the camera sent with it. ImagePartReader
 * fills the fields part by part, and a field keeps its initial -1, 0, null or None value when the
 * matching part does not arrive. rawBuffer and the four histograms come from the owning EosCamera.
 * release hands them back to the owner and clears every buffer reference, and finalize calls
 * release for frames that were never released.
 */
package eu.chainfire.libdslr;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A single image frame and its metadata, as parsed from the camera's image parts
 */
public class ImageFrame {
    final EosCamera owner;

    // reader metadata
    public long startMillis = 0;
    public long syncId = 0;

    // actual image metadata
    public ImageEncoding encoding = ImageEncoding.None;
    /**
     * When ImagePartReader sets source, it is the same array as rawBuffer, and partOffset and
     * partLength give the image payload's range within it.
     */
    public byte[] source = null;
    public int partOffset = 0;
    public int partLength = 0;
    public int width = -1;
    public int height = -1;
    /**
     * True when the YCbCr width was at least three times the height, in which case height was
     * doubled.
     */
    public boolean widened = false;
    public int frameWidth = -1;
    public int frameHeight = -1;
    public int zoom = 1;
    public int previewWidth = -1;;
    public int previewHeight = -1;;
    public int imageWidth = -1;;
    public int imageHeight = -1;;
    /**
     * Filled with 256 bins each from a histogram part, and either all four are set or all four are
     * null.
     */
    public long[] luminanceHistogram = null;
    public long[] redHistogram = null;
    public long[] greenHistogram = null;
    public long[] blueHistogram = null;
    public int afMode = -1;
    public Rect focusArea = null;
    public FocusRegion[] focusRegions = null;
    public FocusTarget focusCategory = FocusTarget.None;
    public FocusState focusState = FocusState.None;
    public boolean hasMeter = false;
    public int meter1 = 0;
    public int meter2 = 0;
    public int meterPeak1 = 0;
    public int meterPeak2 = 0;
    /**
     * hasMeter and hasOrientation record whether those parts arrived, since the default values are
     * also valid readings.
     */
    public boolean hasOrientation = false;
    public Orientation orientation = Orientation.Landscape;
    // electronic level: roll and pitch in hundredths of a degree, when the camera sends them
    public boolean levelAvailable = false;
    public int roll = 0;
    public int pitch = 0;
    public int sourceWidth = 0;
    public int sourceHeight = 0;

    // memory buffers allocated for processing frame
    public byte[] rawBuffer = null;
    public Bitmap bitmap = null;

    /**
     * frameWidth and frameHeight start from the caller's values and may be replaced by a
     * frame-size part.
     */
    public ImageFrame(EosCamera owner, long startMillis, long syncId, int frameWidth, int frameHeight, int afMode) {
        this.owner = owner;

        this.startMillis = startMillis;
        this.syncId = syncId;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.afMode = afMode;
    }

    /**
     * After the first call every buffer reference is null, so later calls pass nulls to the
     * owner's release methods. bitmap is left as it is.
     */
    public void release() {
        owner.releaseImageBuffer(rawBuffer);
        owner.releaseValueBuffer(luminanceHistogram);
        owner.releaseValueBuffer(redHistogram);
        owner.releaseValueBuffer(greenHistogram);
        owner.releaseValueBuffer(blueHistogram);
        source = null;
        rawBuffer = null;
        luminanceHistogram = null;
        redHistogram = null;
        greenHistogram = null;
        blueHistogram = null;
    }

    @Override
    protected void finalize() throws Throwable {
        // Hands the buffers back if the frame is collected without release having been called.
        release();
        super.finalize();
    }
}
