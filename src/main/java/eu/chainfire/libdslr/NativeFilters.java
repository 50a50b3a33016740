package eu.chainfire.libdslr;

import android.graphics.Bitmap;

import java.io.File;

public class NativeFilters {
	public static int SHIFT_0 = 0;
	public static int SHIFT_8 = 8;
	public static int SHIFT_16 = 16;
	public static int SHIFT_24 = 24;
	
	public static int MASK_0 = 0xFF;
	public static int MASK_8 = 0xFF00;
    public static int MASK_16 = 0xFF0000;
    public static int MASK_24 = 0xFFFFFF;
    
    public static boolean libraryLoaded = false;
    public static boolean initialized = false;
    public static boolean neonSupported = false;

	private static native boolean getSupportNEON();
	
	private static native int init(int cores);

	private static native void done();
	
	public static native void filterGrayscale(Bitmap bitmap, int level);

    public static native void filterReview(Bitmap bitmap, int level);
	
	public static native void filterChannelMask(Bitmap bitmap, int mask);
	
	public static native void filterContrast(Bitmap bitmap, boolean only_if_needed, int contrast);

	public static native void histogram(Bitmap bitmap, int[] histogram);
	
	public static native int scoreContrast(Bitmap bitmap);
	
	public static native void flip(Bitmap bitmap, int horizontal, int vertical);

	public static native void ycbcrDecode(byte[] ycbcr, int width, int height, Bitmap bitmap, int scale);

	public static native void ycbcrDecodeLine(byte[] data, int stride, int offset, Bitmap bitmap, int line,  int scale, int format);


	
	static {
		loadNative();
	}

    public static void loadNative() {
    	if (!libraryLoaded) {
    		int cores = 0;
        	for(int i = 0; i < 256; i++) {
        	    if(new File("/sys/devices/system/cpu/cpu" + String.valueOf(i)).exists()) cores++;
        	}
    		cores = Math.min(4, Math.max(1, cores));
    		
    		System.loadLibrary("DSLRFilters");

    		libraryLoaded = true;

    		initialized = (init(cores) == 1);
    		neonSupported = getSupportNEON();
    	}
    }
}
