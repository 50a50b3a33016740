/*
 * Declares image filters and YCbCr decoding implemented in the native DSLRFilters library. It also
 * holds byte shifts and masks for a pixel packed in an int, with alpha in the top byte and blue in
 * the bottom.
 */
package eu.chainfire.dslrcontroller;

import android.graphics.Bitmap;

public class NativeFilters {
    public static native void histogram(Bitmap bmp, int[] data);
    public static native void filterReview(Bitmap bmp);
    public static native void filterContrast(Bitmap bmp, boolean invertBackground, int transparency);
    public static native void ycbcrDecode(byte[] input, int width, int height, Bitmap output);
    public static native void filterGrayscale(Bitmap bmp, int strength);
    public static native void filterChannelMask(Bitmap bmp, int value);
    
    private static native int setup();

    public static  int shiftBlue = 0;
    public static  int shiftGreen = 8;
    public static  int shiftRed = 16;
    public static  int shiftAlpha = 24;
    
    public static  int maskBlue = 0xFF;
    public static  int maskGreen = 0xFF00;
    public static  int maskRed = 0xFF0000;
    public static  int maskRgb = 0xFFFFFF;
    
    public static boolean libraryLoaded = false;
    public static boolean nativeReady = false;
    
    /**
     * Loads the library once. If loading throws, libraryLoaded stays false and the next call tries
     * again; nativeReady is true only when setup returns 1.
     */
    public static void ensureLoaded() {
        if (!libraryLoaded) {
            System.loadLibrary("DSLRFilters");
            libraryLoaded = true;
            nativeReady = (setup() == 1);
        }
    }
    
}
