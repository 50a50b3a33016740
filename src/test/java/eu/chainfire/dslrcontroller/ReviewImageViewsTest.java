/*
 * Robolectric tests of the review screen's image view and histogram view. One gives the view an
 * image before it has any size and expects a drawable once it is laid out. The other gives a
 * histogram an image, clears it and resizes it, then checks that whatever it still shows is not
 * built on a recycled bitmap.
 */
package eu.chainfire.dslrcontroller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The review screen's image and histogram views, given images before and after layout. */
@RunWith(RobolectricTestRunner.class)
public class ReviewImageViewsTest {
    private static Bitmap image() {
        return Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void anImageSetBeforeLayoutShowsOnceLaidOut() {
        ReviewImageView view = new ReviewImageView(RuntimeEnvironment.getApplication());
        view.setImage(image());
        view.layout(0, 0, 320, 240);
        assertNotNull(view.getDrawable());
    }

    @Test
    public void theHistogramShowsNoRecycledBitmapAfterAResize() {
        Context context = RuntimeEnvironment.getApplication();
        ReviewImageHistogram histogram = new ReviewImageHistogram(context);
        histogram.layout(0, 0, 120, 80);
        histogram.setImage(image());
        histogram.setImage(null);
        histogram.layout(0, 0, 160, 80);
        // The check also passes when the histogram shows no drawable at all; only a drawable
        // wrapping a recycled bitmap fails it.
        assertFalse((histogram.getDrawable() != null) && ((BitmapDrawable)histogram.getDrawable()).getBitmap().isRecycled());
    }
}
