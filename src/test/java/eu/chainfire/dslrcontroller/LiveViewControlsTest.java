package eu.chainfire.dslrcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import camerastub.CameraStub;

import eu.chainfire.libdslr.FocusState;
import eu.chainfire.libdslr.PTPService;
import eu.chainfire.libdslr.PropertyValueListener;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.io.File;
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
        // the clock moves on as a phone's does: the session's frame wait and the screen's waits on
        // the session follow it
        clock = LiveViewActivityTest.clockMoving();
        camera = CameraStub.start();
        service = LiveViewActivityTest.prepare();
        controller = Robolectric.buildActivity(LiveViewActivity.class).setup();
        activity = controller.get();
        TextView iso = (TextView)activity.findViewById(R.id.option_iso);
        LiveViewActivityTest.waitFor("connected", 0, () -> activity.isConnected() && iso.getText().length() > 0);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        LiveViewActivityTest.stopSessions(service);
        camera.stop();
        clock.interrupt();
    }


    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void touch(View v, int action) {
        touch(v, action, 10);
    }

    private static void touch(View v, int action, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item with this value in the option grid on screen. */
    private void pick(long value) {
        GridView grid = (GridView)activity.findViewById(R.id.liveview_options);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((OptionItem)grid.getAdapter().getItem(i)).value == value) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return;
            }
        }
        fail("no value " + value);
    }

    private int count(int op) {
        return (int)camera.operations().stream().filter(o -> o == op).count();
    }

    private void clickSetting(int key) {
        clickSetting(activity, key);
    }

    /** Opens the settings menu and taps the row with this key. */
    static void clickSetting(LiveViewActivity activity, int key) {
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
        pick(80);   // ISO 200
        assertEquals(80, camera.property(0xD103));
        LiveViewActivityTest.waitFor("ISO shown", 100, () -> iso.getText().toString().equals("ISO 200"));
        assertEquals(View.GONE, grid.getVisibility());
        // the exposure tables load from the camera (ExposureParam no longer loads before its fields are set)
        assertEquals(80, new ExposureController(activity.connection).getParam(2).getCurrentValue());

        // the AE-mode button shows the mode's image
        ImageView ae = (ImageView)activity.findViewById(R.id.option_aemode);
        assertEquals(R.drawable.button_aemode_m, shadowOf(ae.getDrawable()).getCreatedFromResId());
        ae.performClick();
        pick(2);   // Av
        LiveViewActivityTest.waitFor("Av shown", 0, () -> shadowOf(ae.getDrawable()).getCreatedFromResId() == R.drawable.button_aemode_av);

        // the EV, AEB and flash sliders step through the camera's values; the one let go on is set
        int[][] slides = { { R.id.expcomp_swype, 0xD104, 3, 8 }, { R.id.bracket_swype, 0xD1D9, 1, 3 }, { R.id.flashcomp_swype, 0xD1DF, -1, 253 } };
        for (int[] slide : slides) {
            View slider = activity.findViewById(slide[0]);
            int values = (slide[1] == 0xD104) ? activity.expCompValues.length : (slide[1] == 0xD1D9) ? activity.bracketValues.length : activity.flashCompValues.length;
            float to = 120 + (slide[2] + Math.signum(slide[2]) / 2) * (slider.getWidth() / values);
            touch(slider, MotionEvent.ACTION_DOWN, 120);
            touch(slider, MotionEvent.ACTION_MOVE, to);
            touch(slider, MotionEvent.ACTION_UP, to);
            assertEquals(slide[3], camera.property(slide[1]));
        }

        // a long press on the aperture button also shows live view on the camera's LCD, at the level
        // it runs at (PC 2 with the LCD 3, medium 8 and 9, low 4 and 5)
        long level = camera.property(0xD1B0);
        List<Long> levels = new ArrayList<>();
        boolean[] isoReported = { false };
        activity.connection.service.addListener(activity.sessionIds.get(0), new Handler(Looper.getMainLooper()), (PropertyValueListener)(id, code, value, count) -> {
            if ((code == 0xD1B0) && (value != level)) levels.add(value);
            isoReported[0] |= (code == 0xD103) && (value == 72);   // not the ISO 80 replayed on adding
        });
        activity.findViewById(R.id.option_aperture).performLongClick();
        assertTrue(activity.connection.service.setProperty(0xD103L, 72L));   // ISO 100, reported after the levels
        LiveViewActivityTest.waitFor("reported", 0, () -> isoReported[0]);
        assertEquals(List.of(level + 1), levels);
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
        // a touch the system cancels ends the drive as a release does
        touch(back, MotionEvent.ACTION_DOWN);
        touch(back, MotionEvent.ACTION_CANCEL);
        hold(300);
        int drives = count(0x9155);
        hold(450);
        assertEquals(drives, count(0x9155));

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
        LiveViewActivityTest.waitFor("focused", 0, () -> (activity.focusState == FocusState.Focus) && (activity.focusFrameRect != null));
        // the focus area on screen follows the camera's frames: it shows the found focus
        LiveViewActivityTest.waitFor("area shown focused", 0, () -> activity.focusAreas[0].state == FocusState.Focus);

        // holding a finger on the live view moves the camera's AF frame there (live AF mode)
        int left = activity.focusFrameRect.left;
        touch(image, MotionEvent.ACTION_DOWN);
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        touch(image, MotionEvent.ACTION_MOVE);
        touch(image, MotionEvent.ACTION_UP);
        LiveViewActivityTest.waitFor("AF frame moved", 0, () -> camera.lastParams(0x9159) != null);
        long[] moved = camera.lastParams(0x9159);
        assertTrue(moved[0] < left);
        LiveViewActivityTest.waitFor("moved frame shown", 0, () -> activity.focusFrameRect.left == moved[0] && activity.focusFrameRect.top == moved[1]);
        assertEquals(1, count(0x9154));

        // the first round ended when the camera had focused, so the next tap focuses again
        touch(image, MotionEvent.ACTION_DOWN);
        touch(image, MotionEvent.ACTION_UP);
        LiveViewActivityTest.waitFor("AF again", 0, () -> count(0x9154) == 2);

        // a long press on the AF-mode button opens its values and refreshes the camera's capture
        // target, and live view goes on
        TextView af = (TextView)activity.findViewById(R.id.option_afmode);
        assertEquals("Live", af.getText().toString());
        int target = count(0x911A);
        af.performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.liveview_options).getVisibility());
        LiveViewActivityTest.waitFor("target refreshed", 0, () -> count(0x911A) > target);
        int frames = count(0x9153);
        LiveViewActivityTest.waitFor("live view goes on", 0, () -> count(0x9153) > frames + 5);
    }

    /** Pictures and movie on the card, in order. */
    private int objects() {
        return camera.objects().size();
    }

    /** Exposure time the camera wrote into the last file's EXIF, in seconds. */
    private double lastExposure() throws Exception {
        List<CameraStub.StubObject> card = camera.objects();
        return new ExifInterface(new ByteArrayInputStream(card.get(card.size() - 1).data)).getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0);
    }

    /** Waits the wall-clock time the camera exposes for. */
    private static void hold(long ms) throws Exception {
        long end = Instant.now().toEpochMilli() + ms;
        LiveViewActivityTest.waitFor("held " + ms + " ms", 0, () -> Instant.now().toEpochMilli() >= end);
    }

    /** After a shot: the capture is over, the storage row opens its choices, and Movie starts a recording (stopped again). */
    private void readyForTheNext() throws Exception {
        LiveViewActivityTest.waitFor("shot done", 100, () -> !activity.isCapturing());
        clickSetting(61453);
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        assertEquals(activity.getString(R.string.conf_storage_location_title), shadowOf(d).getTitle().toString());
        d.dismiss();
        activity.onBackPressed();
        View video = activity.findViewById(R.id.button_video);
        touch(video, MotionEvent.ACTION_DOWN);
        assertEquals(4, camera.property(0xD1B8));   // recording
        touch(video, MotionEvent.ACTION_DOWN);
        assertEquals(0, camera.property(0xD1B8));
    }

    @Test
    public void shutterMovieAndTimedBulbAddObjects() throws Exception {
        int before = objects();
        View shutter = activity.findViewById(R.id.button_shutter);
        touch(shutter, MotionEvent.ACTION_DOWN);
        LiveViewActivityTest.waitFor("pressed", 0, () -> activity.captureBusy || objects() > before);   // lifted while the camera shoots
        touch(shutter, MotionEvent.ACTION_UP);
        LiveViewActivityTest.waitFor("picture", 0, () -> objects() > before);
        LiveViewActivityTest.waitFor("shot done", 0, () -> !activity.isCapturing());
        View video = activity.findViewById(R.id.button_video);
        touch(video, MotionEvent.ACTION_DOWN);
        touch(video, MotionEvent.ACTION_UP);
        assertEquals(4, camera.property(0xD1B8));   // recording
        assertEquals(before + 1, objects());   // one tap, one picture
        // the elapsed time shows from 7 s of recording
        TextView elapsed = (TextView)activity.findViewById(R.id.liveview_elapsed);
        LiveViewActivityTest.waitFor("timer", 100, () -> elapsed.getVisibility() == View.VISIBLE);
        assertEquals("0:07", elapsed.getText().toString());
        touch(video, MotionEvent.ACTION_DOWN);
        LiveViewActivityTest.waitFor("movie", 0, () -> objects() == before + 2);
        assertEquals(View.GONE, elapsed.getVisibility());
        readyForTheNext();

        clickSetting(4099);
        assertEquals("Camera is not set to bulb mode", message());
        assertTrue(activity.connection.service.setProperty(0xD105L, 4L));   // AE mode bulb
        LiveViewActivityTest.waitFor("bulb mode", 100, () -> activity.isBulbMode());
        // bulb, switch: the first tap opens the shutter, the second closes it, one 2 s exposure
        int open = objects();
        touch(shutter, MotionEvent.ACTION_DOWN);
        touch(shutter, MotionEvent.ACTION_UP);
        hold(2000);
        touch(shutter, MotionEvent.ACTION_DOWN);
        touch(shutter, MotionEvent.ACTION_UP);
        LiveViewActivityTest.waitFor("bulb exposure", 0, () -> objects() > open);
        assertTrue(lastExposure() >= 2);
        readyForTheNext();
        assertEquals(open + 2, objects());   // the exposure and the movie
        clickSetting(4099);
        enter("");
        assertEquals("Invalid number of milliseconds!", message());
        int shot = camera.objects().size();
        clickSetting(4099);
        enter("1000");
        assertEquals("1000", activity.prefs.getString("bulbms", null));
        LiveViewActivityTest.waitFor("bulb picture", 100, () -> camera.objects().size() == shot + 1);

        // continuous drive, hold: pictures while the button is held, none after
        assertTrue(activity.connection.service.setProperty(0xD105L, 3L));   // M
        assertTrue(activity.connection.service.setProperty(0xD106L, 1L));   // drive: continuous
        LiveViewActivityTest.waitFor("continuous drive", 100, () -> activity.continuousShooting && !activity.isBulbMode());
        clickSetting(61457);
        shadowOf(dialog()).clickOnItem(1);
        activity.onBackPressed();
        int burst = objects();
        touch(shutter, MotionEvent.ACTION_DOWN);
        LiveViewActivityTest.waitFor("burst", 100, () -> objects() >= burst + 3);
        touch(shutter, MotionEvent.ACTION_UP);
        LiveViewActivityTest.waitFor("burst done", 100, () -> !activity.isCapturing());
        int shots = objects();
        readyForTheNext();
        assertEquals(shots + 1, objects());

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
        LiveViewActivityTest.waitFor("30 fps", 0, () -> activity.connection.service.getFrameRate() == 30);

        clickSetting(61444);   // renderer quality, applied to the running live view
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // Quality
        LiveViewActivityTest.waitFor("quality frame", 0, () -> (LiveViewActivityTest.frame(activity) != null) && (LiveViewActivityTest.frame(activity).getConfig() == Bitmap.Config.ARGB_8888));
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

        long mode = camera.property(0xD105);
        assertTrue(activity.connection.service.setProperty(0xD105L, 4L));   // AE mode bulb
        LiveViewActivityTest.waitFor("bulb mode", 100, () -> activity.isBulbMode());
        clickSetting(4102);   // time-lapse, in bulb mode after asking the bulb time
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
        assertTrue(activity.connection.service.setProperty(0xD105L, mode));
        LiveViewActivityTest.waitFor("back from bulb mode", 100, () -> !activity.isBulbMode());

        // a shot saved to the camera and the phone's memory card, reviewed (mirrored) for 4 seconds
        clickSetting(61453);   // storage location: camera and phone
        shadowOf(dialog()).clickOnItem(1);
        clickSetting(61454);   // local storage: SD card
        shadowOf(dialog()).clickOnItem(1);
        clickSetting(61448);   // image review time: 4 seconds
        shadowOf(dialog()).clickOnItem(3);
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
