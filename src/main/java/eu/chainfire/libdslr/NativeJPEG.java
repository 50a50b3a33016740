package eu.chainfire.libdslr;

import android.graphics.Bitmap;

import java.io.InputStream;

public class NativeJPEG {
	public static boolean initialized = false;
	public static boolean jpegLoaded = false;
	
	public static native int decodeJPEG(Bitmap bitmap, byte[] jpegData, int offset, int length);

    public static native int decodeJPEGStream(Bitmap bitmap, InputStream input, byte[] buffer);
		
	static {
		loadNative();
	}

	public static void loadNative() {
		initialized = false;
		jpegLoaded = false;
		
    	if (!initialized) {
    		NativeFilters.loadNative();
    		if (NativeFilters.neonSupported) {
        		System.loadLibrary("DSLRJPEG");
        		jpegLoaded = true;
    		}
    		
    		initialized = true;
        }
    }
}
