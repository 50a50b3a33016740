package eu.chainfire.dslrcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import camerastub.CameraStub;

import eu.chainfire.libdslr.CameraSessionThread;
import eu.chainfire.libdslr.PTPService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The main screen's controls (exposure, focus, shooting, settings menu) against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewControlsTest {
    private CameraStub camera;
    private PTPService service;
    private ActivityController<LiveViewActivity> controller;
    private LiveViewActivity activity;
    private Thread clock;

    @Before
    public void setUp() throws Exception {
        camera = CameraStub.start();
        service = LiveViewActivityTest.prepare();
        controller = Robolectric.buildActivity(LiveViewActivity.class).setup();
        activity = controller.get();
        TextView iso = (TextView)activity.findViewById(R.id.option_iso);
        LiveViewActivityTest.waitFor("connected", 0, () -> activity.isConnected() && iso.getText().length() > 0);
    }

    @After
    public void tearDown() {
        if (clock != null) clock.interrupt();
        controller.pause().stop().destroy();
        for (CameraSessionThread t : service.getThreads()) t.stopSession(true);
        camera.stop();
    }


    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings menu and taps the row with this key. */
    private void clickSetting(int key) {
        activity.findViewById(R.id.button_settings).performClick();
        ListView list = (ListView)activity.findViewById(R.id.liveview_settings);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SettingItem)list.getAdapter().getItem(i)).key == key) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        fail("no setting " + key);
    }

    /** Types text into the input dialog on screen and presses its OK / Start button. */
    private static void enter(String text) {
        AlertDialog d = dialog();
        ((EditText)shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void optionGridSetsIsoAndTheButtonShowsTheCamerasAnswer() throws Exception {
        TextView iso = (TextView)activity.findViewById(R.id.option_iso);
        assertEquals("ISO 100", iso.getText().toString());
        // a long press is ignored while the settings menu covers the screen
        activity.findViewById(R.id.button_settings).performClick();
        iso.performLongClick();
        GridView grid = (GridView)activity.findViewById(R.id.liveview_options);
        assertEquals(View.GONE, grid.getVisibility());
        activity.hideOverlays();

        iso.performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        int pos = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((OptionItem)grid.getAdapter().getItem(i)).value == 80) pos = i;   // ISO 200
        }
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        assertEquals(80, camera.property(0xD103));
        LiveViewActivityTest.waitFor("ISO shown", 100, () -> iso.getText().toString().equals("ISO 200"));
        assertEquals(View.GONE, grid.getVisibility());
        // the exposure tables load from the camera (ExposureParam no longer loads before its fields are set)
        assertEquals(80, new ExposureController(activity.connection).getParam(2).getCurrentValue());
    }

    @Test
    public void pullButtonsDriveTheLensAndTouchFocuses() throws Exception {
        activity.findViewById(R.id.focus_sf_backward).performLongClick();   // largest step
        assertEquals(3, activity.focusStep);
        View back = activity.findViewById(R.id.focus_pull_backward);
        touch(back, MotionEvent.ACTION_DOWN);
        LiveViewActivityTest.waitFor("lens drive", 0, () -> camera.lastParams(0x9155) != null);
        touch(back, MotionEvent.ACTION_UP);
        assertEquals(3, camera.lastParams(0x9155)[0]);   // 3 steps toward near
        assertTrue(activity.focusPosition < 0);

        // no AF while the settings menu covers the screen
        activity.findViewById(R.id.button_settings).performClick();
        View image = activity.findViewById(R.id.liveview_image);
        touch(image, MotionEvent.ACTION_DOWN);
        touch(image, MotionEvent.ACTION_UP);
        activity.hideOverlays();
        touch(image, MotionEvent.ACTION_DOWN);
        assertFalse(camera.operations().contains(0x9154));
        touch(image, MotionEvent.ACTION_UP);
        LiveViewActivityTest.waitFor("AF", 0, () -> camera.operations().contains(0x9154));
    }

    @Test
    public void shutterMovieAndTimedBulbAddObjects() throws Exception {
        int before = camera.objects().size();
        View shutter = activity.findViewById(R.id.button_shutter);
        touch(shutter, MotionEvent.ACTION_DOWN);
        touch(shutter, MotionEvent.ACTION_UP);
        LiveViewActivityTest.waitFor("picture", 0, () -> camera.objects().size() > before);
        LiveViewActivityTest.waitFor("shot done", 0, () -> !activity.isCapturing());
        int files = camera.objects().size();
        View video = activity.findViewById(R.id.button_video);
        touch(video, MotionEvent.ACTION_DOWN);
        touch(video, MotionEvent.ACTION_UP);
        assertEquals(4, camera.property(0xD1B8));   // recording
        touch(video, MotionEvent.ACTION_DOWN);
        LiveViewActivityTest.waitFor("movie", 0, () -> camera.objects().size() == files + 1);

        clickSetting(4099);
        assertEquals("Camera is not set to bulb mode", message());
        assertTrue(activity.connection.service.checkInt(0xD105L, 4L));   // AE mode bulb
        LiveViewActivityTest.waitFor("bulb mode", 100, () -> activity.isBulbOrTimeLapse());
        clickSetting(4099);
        enter("");
        assertEquals("Invalid number of milliseconds!", message());
        int shot = camera.objects().size();
        clickSetting(4099);
        enter("1000");
        assertEquals("1000", activity.prefs.getString("bulbms", null));
        LiveViewActivityTest.waitFor("bulb picture", 100, () -> camera.objects().size() == shot + 1);

        clickSetting(4098);   // follow shot, info mode
        shadowOf(dialog()).clickOnItem(1);
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(2, review.getIntExtra("followshot", 0));
    }

    @Test
    public void settingsAreSavedAndActedOn() throws Exception {
        // the clock moves as a phone's does, so a frame in flight never blocks the rows that wait on the camera
        clock = new Thread(() -> {
            while (!Thread.interrupted()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
                try { Thread.sleep(5); } catch (InterruptedException e) { return; }
            }
        });
        clock.start();
        clickSetting(61447);   // mirroring
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("x", activity.prefs.getString("mirroring", null));
        assertTrue(activity.mirrorHorizontal);

        clickSetting(61459);   // night mode
        assertTrue(activity.prefs.getBoolean("NIGHTMODE", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE);

        clickSetting(4104);   // fullscreen: bars hidden until the live view is tapped
        View bar = activity.findViewById(R.id.liveview_top_bar);
        assertEquals(View.GONE, bar.getVisibility());
        touch(activity.findViewById(R.id.liveview_image), MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(activity.fullscreen);

        clickSetting(4106);   // camera info
        assertEquals("Manufacturer: Canon Inc.\nModel: " + camera.model + "\nVersion: 3-1.1.1\nSerial: 0123456789", message());

        clickSetting(61445);   // frame limit, applied to the running live view
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // 30 fps
        LiveViewActivityTest.waitFor("30 fps", 0, () -> activity.connection.service.getCount() == 30);

        clickSetting(61444);   // renderer quality, applied to the running live view
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // Quality
        LiveViewActivityTest.waitFor("quality frame", 0, () -> (LiveViewActivityTest.frame(activity) != null) && (LiveViewActivityTest.frame(activity).getConfig() == Bitmap.Config.ARGB_8888));

        long output = camera.property(0xD1B0);
        clickSetting(61443);   // live-view quality
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // Low
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("low", activity.prefs.getString("liveview_resolution", null));
        LiveViewActivityTest.waitFor("low quality sent", 0, () -> camera.property(0xD1B0) != output);

        clickSetting(4107);   // time sync
        LiveViewActivityTest.waitFor("camera clock set", 0, () -> camera.property(0xD113) > 0);

        clickSetting(4102);   // time-lapse, after asking the bulb time
        enter("abc");
        assertEquals("Invalid number of milliseconds!", message());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        clickSetting(4102);
        enter("2000");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimeLapseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2000, next.getIntExtra("hdrbulbms", 0));
        assertEquals(LiveViewActivity.class.getName(), ((Intent)next.getParcelableExtra("restoreactivity")).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
