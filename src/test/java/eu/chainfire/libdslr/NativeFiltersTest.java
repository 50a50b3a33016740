/*
 * Runs the native pixel filters on tiny ARGB bitmaps with hand-picked values. It covers YCbCr
 * frame decoding into a full-height and a double-height bitmap, the four-channel histogram,
 * horizontal and vertical flips, and the contrast score.
 */
package eu.chainfire.libdslr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeFiltersTest {
    private static Bitmap bitmap(int w, int h, int... px) {
        // createBitmap from an int array gives an immutable bitmap, so the copy is made mutable
        // for the filters to write into.
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    @Test
    public void decodesYcbcrFrame() {
        // 4 pixels wide: a red pair then a gray pair, after 2 bytes of other data
        byte[] frame = { 9, 9, 76, 85, 76, (byte) 255, (byte) 200, (byte) 128, 100, (byte) 128 };
        Bitmap full = bitmap(4, 1, new int[4]);
        // Decoding skips the 2 leading bytes and takes 8, two per pixel for 4 pixels. In the gray
        // pair 200, 128, 100, 128 the neutral chroma leaves grays of 200 (0xC8) and 100 (0x64).
        NativeFilters.ycbcrDecode(frame, 2, 8, full, 0);
        assertArrayEquals(new int[] { 0xFFFE0000, 0xFFFE0000, 0xFFC8C8C8, 0xFF646464 }, pixels(full));

        // half-height frame: each line shows twice
        Bitmap widened = bitmap(4, 2, new int[8]);
        NativeFilters.ycbcrDecodeLine(frame, 2, 8, widened, 0, 1, 1);
        // Pixel (3, 1) is the last gray pixel in the second row, so the decoded line must show up
        // in row 1 as well.
        assertEquals(0xFF646464, widened.getPixel(3, 1));
    }

    @Test
    public void countsHistogramAndFlips() {
        Bitmap b = bitmap(2, 1, 0xFFFF0000, 0xFF0000FF);
        int[] h = new int[1024];
        h[5] = 7;
        // The 1024 bins are four blocks of 256, and h[5] falling to 0 shows the array is cleared
        // first. The first block is luma: red lands at 76, about 0.299 × 255. Red, green and blue
        // follow. Both pixels have green 0, so h[512] reaches 2.
        NativeFilters.histogram(b, h);
        assertEquals(0, h[5]);
        assertEquals(1, h[76]);
        assertEquals(1, h[256 + 255]);
        assertEquals(1, h[256 + 0]);
        assertEquals(2, h[512 + 0]);
        assertEquals(1, h[768 + 255]);

        Bitmap f = bitmap(2, 2, 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004);
        NativeFilters.flip(f, 1, 0);
        assertArrayEquals(new int[] { 0xFF000002, 0xFF000001, 0xFF000004, 0xFF000003 }, pixels(f));
        NativeFilters.flip(f, 0, 1);
        assertArrayEquals(new int[] { 0xFF000004, 0xFF000003, 0xFF000002, 0xFF000001 }, pixels(f));
        Bitmap decoded = Bitmap.createBitmap(pixels(f), 2, 2, Bitmap.Config.ARGB_8888);   // immutable, as a decoded review image
        // After the two flips f reads 4, 3, 2, 1, so flipping both ways must restore 1, 2, 3, 4
        // even on an immutable bitmap.
        NativeFilters.flip(decoded, 1, 1);
        assertArrayEquals(new int[] { 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004 }, pixels(decoded));
    }

    @Test
    public void scoresSharpAboveBlurred() {
        int[] sharp = new int[8 * 8];
        int[] blurred = new int[8 * 8];
        for (int i = 0; i < sharp.length; i++) {
            int x = i % 8;
            sharp[i] = x < 4 ? 0xFF000000 : 0xFFFFFFFF;
            blurred[i] = 0xFF000000 | (x * 36 * 0x010101);
        }
        // The sharp image jumps from black to white at x = 4. The blurred one ramps by 36 per
        // column, from 0 to 252.
        assertTrue(NativeFilters.scoreContrast(bitmap(8, 8, sharp)) > NativeFilters.scoreContrast(bitmap(8, 8, blurred)));
    }
}
