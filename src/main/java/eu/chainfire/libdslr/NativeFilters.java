package eu.chainfire.libdslr;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.IntBuffer;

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

	// The Java bodies below use no NEON code.
	private static boolean getSupportNEON() {
		return false;
	}
	
	private static int init(int cores) {
		return (cores > 0) ? 1 : 0;
	}

	private static void done() {
	}
	
	// Luminance as gray, kept in the channels of the colour mask (MASK_24 white, MASK_16 red, ...).
	public static void filterGrayscale(Bitmap bitmap, int mask) {
		int[] px = pixels(bitmap);
		for (int i = 0; i < px.length; i++) px[i] = (px[i] & 0xFF000000) | ((luma(px[i]) * 0x010101) & mask);
		store(bitmap, px);
	}

	// Exposure warning: clipped highlights red and, at level 0, crushed shadows blue.
	public static void filterReview(Bitmap bitmap, int level) {
		int[] px = pixels(bitmap);
		for (int i = 0; i < px.length; i++) {
			int l = luma(px[i]);
			if (l >= 250) px[i] = 0xFFFF0000;
			else if ((level == 0) && (l <= 5)) px[i] = 0xFF0000FF;
		}
		store(bitmap, px);
	}
	
	public static void filterChannelMask(Bitmap bitmap, int mask) {
		int[] px = pixels(bitmap);
		for (int i = 0; i < px.length; i++) px[i] &= 0xFF000000 | mask;
		store(bitmap, px);
	}
	
	// Local contrast in the colour mask: as a map of the whole image, or (onlyIfNeeded) painted
	// over the image where it is strong (focus peaking).
	public static void filterContrast(Bitmap bitmap, boolean onlyIfNeeded, int mask) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] px = pixels(bitmap);
		int[] out = px.clone();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				int m = Math.min(255, 2 * gradient(px, w, h, x, y));
				if (!onlyIfNeeded) out[i] = 0xFF000000 | ((m * 0x010101) & mask);
				else if (m >= 96) out[i] = 0xFF000000 | mask;
			}
		}
		store(bitmap, out);
	}

	// 1024 bins: luminance, red, green, blue.
	public static void histogram(Bitmap bitmap, int[] histogram) {
		java.util.Arrays.fill(histogram, 0);
		for (int p : pixels(bitmap)) {
			histogram[luma(p)]++;
			histogram[256 + ((p >> SHIFT_16) & 0xFF)]++;
			histogram[512 + ((p >> SHIFT_8) & 0xFF)]++;
			histogram[768 + (p & MASK_0)]++;
		}
	}
	
	// Mean squared luminance gradient: higher for a sharper image.
	public static int scoreContrast(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] px = pixels(bitmap);
		long sum = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int g = gradient(px, w, h, x, y);
				sum += g * g;
			}
		}
		return (int)(sum / Math.max(1, w * h));
	}
	
	// Like the native code, flips any bitmap in place: an immutable one (a decoded ARGB_8888 image)
	// has its stored pixels moved, which setPixels refuses.
	public static void flip(Bitmap bitmap, int horizontal, int vertical) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		IntBuffer stored = bitmap.isMutable() ? null : IntBuffer.allocate(w * h);
		if (stored != null) bitmap.copyPixelsToBuffer(stored);
		int[] px = (stored != null) ? stored.array() : pixels(bitmap);
		int[] out = new int[px.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				out[(vertical != 0 ? h - 1 - y : y) * w + (horizontal != 0 ? w - 1 - x : x)] = px[y * w + x];
			}
		}
		if (stored != null) bitmap.copyPixelsFromBuffer(IntBuffer.wrap(out));
		else store(bitmap, out);
	}

	// The frame is length bytes at data[offset]; the bitmap gives its size.
	public static void ycbcrDecode(byte[] data, int offset, int length, Bitmap bitmap, int format) {
		ycbcrDecodeLine(data, offset, length, bitmap, 0, bitmap.getHeight() - 1, format);
	}

	// Decodes bitmap lines first..last from packed 4:2:2 (Y0 Cb Y1 Cr); format 1 is a
	// half-height frame whose lines are each shown twice.
	public static void ycbcrDecodeLine(byte[] data, int offset, int length, Bitmap bitmap, int first,  int last, int format) {
		int w = bitmap.getWidth();
		int[] row = new int[w];
		for (int y = first; y <= last; y++) {
			int p = offset + (format == 1 ? y / 2 : y) * w * 2;
			if (p + w * 2 > offset + length) break;
			for (int x = 0; x + 1 < w; x += 2, p += 4) {
				int cb = (data[p + 1] & 0xFF) - 128, cr = (data[p + 3] & 0xFF) - 128;
				row[x] = rgb(data[p] & 0xFF, cb, cr);
				row[x + 1] = rgb(data[p + 2] & 0xFF, cb, cr);
			}
			bitmap.setPixels(row, 0, w, 0, y, w, 1);
		}
	}

	private static int rgb(int y, int cb, int cr) {
		int r = clamp(y + ((359 * cr) >> 8));
		int g = clamp(y - ((88 * cb + 183 * cr) >> 8));
		int b = clamp(y + ((454 * cb) >> 8));
		return 0xFF000000 | (r << SHIFT_16) | (g << SHIFT_8) | b;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	private static int luma(int p) {
		return (77 * ((p >> SHIFT_16) & 0xFF) + 150 * ((p >> SHIFT_8) & 0xFF) + 29 * (p & MASK_0)) >> 8;
	}

	private static int gradient(int[] px, int w, int h, int x, int y) {
		int l = luma(px[y * w + x]);
		return Math.abs(luma(px[y * w + Math.min(x + 1, w - 1)]) - l) + Math.abs(luma(px[Math.min(y + 1, h - 1) * w + x]) - l);
	}

	private static int[] pixels(Bitmap bitmap) {
		int[] px = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return px;
	}

	private static void store(Bitmap bitmap, int[] px) {
		bitmap.setPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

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
    		
    		libraryLoaded = true;

    		initialized = (init(cores) == 1);
    		neonSupported = getSupportNEON();
    	}
    }
}
