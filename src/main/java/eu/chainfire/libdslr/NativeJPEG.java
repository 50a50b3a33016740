/*
 * Decodes JPEG data with the platform BitmapFactory into ARGB_8888 pixels and copies them into a
 * caller-supplied bitmap. That bitmap must already have the image's exact size. Both entry points
 * return 1 on success. They return 0, leaving the target untouched, when decoding fails or the
 * sizes differ. loadNative marks the class initialized and sets jpegLoaded only when NativeFilters
 * reports NEON support.
 */
package eu.chainfire.libdslr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class NativeJPEG {
	public static boolean initialized = false;
	public static boolean jpegLoaded = false;
	
	// Decodes into the given bitmap, which has the image's size; 1 on success.
	public static int decodeJPEG(Bitmap bitmap, byte[] jpegData, int offset, int length) {
		return copy(bitmap, BitmapFactory.decodeByteArray(jpegData, offset, length, options(null)));
	}

    public static int decodeJPEGStream(Bitmap bitmap, InputStream input, byte[] buffer) {
		return copy(bitmap, BitmapFactory.decodeStream(input, null, options(buffer)));
	}

	/**
	 * inScaled false keeps the decoded size equal to the stored image size whatever the screen
	 * density, and copy's size check depends on that. A null buffer leaves the decoder to choose
	 * its own temporary storage.
	 */
	private static BitmapFactory.Options options(byte[] buffer) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inScaled = false;
		opts.inTempStorage = buffer;
		return opts;
	}

	private static int copy(Bitmap bitmap, Bitmap decoded) {
		if ((decoded == null) || (decoded.getWidth() != bitmap.getWidth()) || (decoded.getHeight() != bitmap.getHeight())) return 0;
		int[] px = new int[decoded.getWidth() * decoded.getHeight()];
		decoded.getPixels(px, 0, decoded.getWidth(), 0, 0, decoded.getWidth(), decoded.getHeight());
		bitmap.setPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The temporary decoded bitmap is released once its pixels have been copied.
		decoded.recycle();
		return 1;
	}
		
	static {
		loadNative();
	}

	public static void loadNative() {
		initialized = false;
		jpegLoaded = false;
		
    	if (!initialized) {
    		// Runs the NativeFilters load step first, so neonSupported is set before it is read.
    		NativeFilters.loadNative();
    		if (NativeFilters.neonSupported) {
        		jpegLoaded = true;
    		}
    		
    		initialized = true;
        }
    }
}
