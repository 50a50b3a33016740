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

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSystemClock;

/** The main screen's controls (exposure, focus, shooting, settings menu) against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveViewControlsTest.CardSlot.class)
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

    /** Moves the paused clock on with real time, as a phone's clock moves (the session's frame wait follows it) */
    private static Thread clockMoving() {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(5));
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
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
        clickSetting(61447);   // mirroring
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("x", activity.prefs.getString("mirroring", null));
        assertTrue(activity.mirrorHorizontal);

        clickSetting(61459);   // night mode
        assertTrue(activity.prefs.getBoolean("NIGHTMODE", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE);

        clock = clockMoving();   // the Low button waits on the session while live view runs
        clickSetting(61443);   // live-view quality
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // Low
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("low", activity.prefs.getString("liveview_resolution", null));
        LiveViewActivityTest.waitFor("low quality sent", 0, () -> camera.property(0xD1B0) == 4);
        // live view goes on; each frame is drawn into a bitmap that is not on screen
        LiveViewActivityTest.waitFor("a frame", 0, () -> LiveViewActivityTest.frame(activity) != null);
        Bitmap shown = LiveViewActivityTest.frame(activity);
        LiveViewActivityTest.waitFor("next frame", 0, () -> LiveViewActivityTest.frame(activity) != shown);
        assertFalse(shown.isRecycled());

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

        // a shot saved to the camera and the phone's memory card, reviewed for 4 seconds
        clickSetting(61453);   // storage location: camera and phone
        shadowOf(dialog()).clickOnItem(1);
        clickSetting(61454);   // local storage: SD card
        shadowOf(dialog()).clickOnItem(1);
        clickSetting(61448);   // image review time: 4 seconds
        shadowOf(dialog()).clickOnItem(3);
        clickSetting(61447);   // mirroring off again (the review's flip stand-in cannot write a decoded bitmap)
        shadowOf(dialog()).clickOnItem(0);
        activity.onBackPressed();   // closes the settings menu
        int before = camera.objects().size();
        View shutter = activity.findViewById(R.id.button_shutter);
        touch(shutter, MotionEvent.ACTION_DOWN);
        touch(shutter, MotionEvent.ACTION_UP);
        Intent[] review = new Intent[1];
        LiveViewActivityTest.waitFor("review of the shot", 0, () -> (review[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ReviewActivity.class.getName(), review[0].getComponent().getClassName());
        String shot = camera.objects().get(before).name;
        // the phone's copy is on the card and in the gallery (enabled by default)
        LiveViewActivityTest.waitFor("copy in the gallery", 0, () -> ShadowMediaScannerConnection.getSavedPaths().stream()
                .anyMatch(p -> p.startsWith(CardSlot.CARD.getAbsolutePath()) && p.endsWith(shot)));

        ActivityController<ReviewActivity> reviewScreen = Robolectric.buildActivity(ReviewActivity.class, review[0]).setup();
        ReviewActivity r = reviewScreen.get();
        LiveViewActivityTest.waitFor("shot reviewed", 0, () -> (r.selectedItem != null) && !r.busy);
        assertTrue(camera.objects().subList(before, camera.objects().size()).stream().anyMatch(o -> o.name.equals(r.selectedItem.jpegMedia.fileName)));
        assertFalse(r.isFinishing());
        LiveViewActivityTest.waitFor("back after 4 s", 0, r::isFinishing);
        assertEquals(LiveViewActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        reviewScreen.pause().stop().destroy();
    }

    /** A phone with a memory card: the app's files folder on a second volume */
    @Implements(className = "android.app.ContextImpl")
    public static class CardSlot extends ShadowContextImpl {
        static final File CARD = new File(System.getProperty("java.io.tmpdir"), "sdcard-" + ProcessHandle.current().pid());

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            return new File[] { getExternalFilesDir(type), CARD };
        }
    }
}
