package eu.chainfire.dslrcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The HDR screen's exposure scale: the marks it is given and where it centres. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExposureCompDrawerTest {
    private static Bitmap drawn(ImageView v) {
        return ((BitmapDrawable)v.getDrawable()).getBitmap();
    }

    private static ImageView scale(Context context) {
        ImageView v = new ImageView(context);
        v.measure(MeasureSpec.makeMeasureSpec(190, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
        return v;
    }

    @Test
    public void marksEachShotAndCentresOnTheMarks() {
        // four shots 1 EV apart around +2 EV: the marks stand around +2 EV, none at 0 EV
        float[][] marks = new float[1][];
        new ExposureCompDrawer() {
            @Override
            public void drawMarkers(Context context, ImageView v, float[] highlight, float[] highlightred, float[] guides) {
                marks[0] = highlight;
            }
        }.drawExposure(null, null, true, 2, true, 1, 4, 0);
        assertArrayEquals(new float[] { 1, 2, 3 }, marks[0], 0);

        // drawn without the retry on low memory, the scale still centres on a mark at +5 EV
        Context context = RuntimeEnvironment.getApplication();
        ImageView plain = scale(context), once = scale(context);
        new ExposureCompDrawer().drawMarkers(context, plain, new float[] { 5 }, null, null);
        new ExposureCompDrawer().drawMarkersOrGc(context, once, new float[] { 5 }, null, null, false);
        assertTrue(drawn(once).sameAs(drawn(plain)));
    }
}
