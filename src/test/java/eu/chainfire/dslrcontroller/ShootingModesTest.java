/*
 * Drives the time-lapse, HDR and focus-bracketing screens against a camera stub, and judges each
 * run by what the stub records: stored objects, operations and property values. setUp starts the
 * stub, prepares the service through LiveViewActivityTest's helpers and starts a handler thread
 * for property callbacks. open builds a screen and polls until a label has text, which shows the
 * session is up. reviewed polls until the screen has started the review screen. Preferences are
 * seeded before a screen opens. Dialogs are read from the shadow after the main looper idles.
 * tearDown undoes setUp in reverse order, closing the open screen first.
 */
package eu.chainfire.dslrcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import camerastub.CameraStub;

import eu.chainfire.libdslr.PTPActivity;
import eu.chainfire.libdslr.PTPService;
import eu.chainfire.libdslr.PropertyValueListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Time-lapse, HDR and focus bracketing screens shooting through the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShootingModesTest {
    private CameraStub camera;
    private PTPService service;
    private ActivityController<? extends PTPActivity> controller;
    /**
     * Looper thread on which watch's listeners run, so property callbacks do not wait on the
     * paused main looper; it is quit in tearDown.
     */
    private HandlerThread events;

    @Before
    public void setUp() throws Exception {
        camera = CameraStub.start();
        service = LiveViewActivityTest.prepare();
        events = new HandlerThread("events");
        events.start();
    }

    @After
    public void tearDown() {
        // The screen goes first, then the service sessions, then the camera they talk to.
        close();
        LiveViewActivityTest.stopSessions(service);
        camera.stop();
        events.quit();
    }

    private void close() {
        // The null check lets tests that never opened a screen, or already closed it, reach
        // tearDown; clearing the field makes a second call do nothing.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    /** Opens the screen and waits until its session is open and its views are bound (labelView set). */
    private <T extends PTPActivity> T open(Class<T> type, Intent intent, int labelView) throws Exception {
        // Only one screen is held at a time, so a test that moves from the main screen to a
        // shooting screen shuts the first before building the second.
        close();
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controller = c;
        T activity = c.get();
        // An advance of 0 leaves the paused clock where it is; the label only gets text once the
        // screen is bound to a connected session.
        LiveViewActivityTest.waitFor("connected", 0, () -> ((TextView)activity.findViewById(labelView)).getText().length() > 0);
        return activity;
    }


    /** Waits until the screen hands over to the review screen. */
    private void reviewed(Activity activity, int advance) throws Exception {
        // One-element array so the polling lambda can keep the intent it found: the shadow hands
        // each started intent out only once, so a second call would not return it again.
        Intent[] next = new Intent[1];
        LiveViewActivityTest.waitFor("review", advance, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ReviewActivity.class.getName(), next[0].getComponent().getClassName());
    }

    private static void setPrefs(Object... keyValues) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            // Keys and values alternate. Integer values are stored as ints and everything else as
            // strings, so setPrefs("tl_interval", 1500, "tl_shots", 3) writes two ints. An
            // odd-length list runs past the end of the array.
            if (keyValues[i + 1] instanceof Integer) e.putInt((String)keyValues[i], (Integer)keyValues[i + 1]);
            else e.putString((String)keyValues[i], (String)keyValues[i + 1]);
        }
        // commit writes synchronously, so a screen built right after this reads the new values.
        e.commit();
    }

    private static AlertDialog dialog() {
        // Idling runs pending main-thread posts, which may be what shows the dialog; the latest
        // dialog is returned even if an earlier one is still open.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** Sets a property through the app's binder and waits until the camera reports it back. */
    private void setProperty(PTPActivity activity, long code, long value) throws Exception {
        // First the binder must accept the write, then the poll advances the clock 100 a round
        // until the camera's reported value matches.
        assertTrue(activity.connection.service.setProperty(code, value));
        LiveViewActivityTest.waitFor("property reported", 100, () -> activity.connection.service.readValue(code).value == value);
    }

    /** Values the camera reports for a property, repeats dropped. */
    private List<Long> watch(PTPActivity activity, long code) {
        List<Long> seen = new ArrayList<>();
        // Listens on the activity's first session. Only the watched code is kept, and a value
        // equal to the last kept one is skipped, so reports 104, 104, 112 give [104, 112].
        activity.connection.service.addListener(activity.sessionIds.get(0), new Handler(events.getLooper()), (PropertyValueListener)(id, c, value, count) -> {
            synchronized (seen) {
                if ((c == code) && (seen.isEmpty() || (seen.get(seen.size() - 1) != value))) seen.add(value);
            }
        });
        return seen;
    }

    /** The watched values once n of them have been reported. */
    private String reported(List<Long> seen, int n) throws Exception {
        // Both sides lock the list because the events thread may still be adding to it while the
        // test reads it.
        LiveViewActivityTest.waitFor("reported", 100, () -> { synchronized (seen) { return seen.size() >= n; } });
        synchronized (seen) { return seen.toString(); }
    }

    /** Opens the main screen, without live view: its frame wait would hold the session on the paused clock after it leaves. */
    private LiveViewActivity openMain() throws Exception {
        setPrefs("STARTUPLIVEVIEW", "disabled");
        return open(LiveViewActivity.class, new Intent(Intent.ACTION_MAIN), R.id.option_iso);
    }

    /** Taps the main screen's settings row with this key; returns the screen it starts. */
    private Intent fromMenu(int key) throws Exception {
        LiveViewActivity main = openMain();
        LiveViewControlsTest.clickSetting(main, key);
        // The intent the tapped row started, or null if it started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void timeLapseFromTheMenuTakesThreeShotsAtTheIntervalInM() throws Exception {
        setPrefs("tl_interval", 1500, "tl_shots", 3);
        // The main screen is opened, row 4102 is tapped, and the time-lapse screen is built from
        // the intent that tap produced.
        TimeLapseActivity activity = open(TimeLapseActivity.class, fromMenu(4102), R.id.text_interval);   // in M: no bulb time asked
        // Baselines, so only objects and operations from this run are counted.
        int before = camera.objects().size(), from = camera.operations().size();
        long start = SystemClock.elapsedRealtime();

        activity.onGoClick(null);
        shadowOf(dialog()).clickOnItem(0);   // "Now"
        reviewed(activity, 1);
        assertEquals(before + 3, camera.objects().size());
        // the paused clock moves on only as the capture task waits out the interval (and 1 ms a poll here)
        long waited = SystemClock.elapsedRealtime() - start;
        // Three shots need two 1500 ms waits, 3000 ms in all, plus the 1 ms a poll. A third wait
        // would bring the total to 4500, so the upper bound also rules out an extra interval.
        assertTrue("waited " + waited, (waited >= 3000) && (waited < 4500));
        assertFalse(camera.operations().subList(from, camera.operations().size()).contains(0x9125));   // plain captures, no bulb
    }

    @Test
    public void shootingScreenControlsAnswerBeforeTheCameraIsFound() throws Exception {
        // With the camera gone the screens open without a session; each tap must still reach
        // preferences, which the asserts read directly.
        camera.stop();
        controller = Robolectric.buildActivity(TimeLapseActivity.class, TimeLapseActivity.createLaunchIntent(null)).setup();
        controller.get().findViewById(R.id.image_plus_shots).performClick();
        // The asserted numbers are what a single tap leaves in a fresh preference store.
        assertEquals(100, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("tl_shots", 0));
        // the bracketing screens too
        close();
        controller = Robolectric.buildActivity(HDRActivity.class, HDRActivity.createHdrIntent(0, null)).setup();
        controller.get().findViewById(R.id.text_center).performClick();
        assertEquals(10000, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("hdr_center_r3_0", 0));
        close();
        controller = Robolectric.buildActivity(FocusBracketActivity.class, FocusBracketActivity.createLaunchIntent(null)).setup();
        controller.get().findViewById(R.id.image_plus_direction).performClick();
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("focus_bracket_shots", 0));
    }

    @Test
    public void delayedTimeLapseChecksTheTimeAndCanBeCancelled() throws Exception {
        setPrefs("tl_interval", 1000, "tl_shots", 3);
        // Interval 1000 ms, three shots; no shots are expected, because the run is cancelled
        // before it starts.
        TimeLapseActivity activity = open(TimeLapseActivity.class, TimeLapseActivity.createLaunchIntent(null), R.id.text_interval);
        int before = camera.objects().size();

        activity.onGoClick(null);
        shadowOf(dialog()).clickOnItem(1);   // "Delayed start"
        AlertDialog input = dialog();
        ((EditText)shadowOf(input).getView()).setText("abc");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Text that is not a time is refused with a message dialog and nothing starts.
        assertEquals("Invalid time specified", message(dialog()));

        Calendar later = Calendar.getInstance();
        // Two hours ahead, so with the paused clock the start time is never reached while the test
        // runs; Calendar carries the hour across midnight.
        later.add(Calendar.HOUR_OF_DAY, 2);
        activity.onGoClick(null);
        shadowOf(dialog()).clickOnItem(1);
        input = dialog();
        ((EditText)shadowOf(input).getView()).setText(String.valueOf(later.get(Calendar.HOUR_OF_DAY) * 100 + later.get(Calendar.MINUTE)));
        // The time is typed as hour times 100 plus minute, so 21:07 becomes "2107".
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView status = (TextView)activity.findViewById(R.id.tl_message);
        LiveViewActivityTest.waitFor("waiting to start", 0, () -> status.getText().toString().startsWith("Starting at: "));

        activity.findViewById(R.id.tl_button_cancel_2).performClick();
        reviewed(activity, 0);   // a cancelled run ends as a finished one
        // Cancelling brings the setup panel back, as a finished run would.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tl_setup).getVisibility());
        // The object count is unchanged, so no shot was taken during the wait.
        assertEquals(before, camera.objects().size());
    }

    /** Opens the HDR screen with this launch intent. */
    private HDRActivity openHdr(Intent intent) throws Exception {
        return open(HDRActivity.class, intent, R.id.text_center);
    }

    @Test
    public void hdrBracketsThreeExposuresInEachModeKind() throws Exception {
        // The key suffixes 0, 4 and 3 match the first argument of the HDR and bulb intents used
        // below; each is given three shots.
        setPrefs("hdr_shots_r3_0", 3, "hdr_shots_r3_4", 3, "hdr_shots_r3_3", 3);
        int before = camera.objects().size();

        // shutter speed, in M: 1/128 s, 1/64 s, 1/32 s, then back to 1/64 s
        HDRActivity activity = openHdr(HDRActivity.createHdrIntent(0, null));
        // Watching starts before Go so the first step is not missed.
        List<Long> tv = watch(activity, 0xD102L);
        activity.onGoClick(null);
        reviewed(activity, 100);
        assertEquals(before + 3, camera.objects().size());
        // Five distinct reports: the starting value, the three bracket values, and the return to
        // the start.
        assertEquals("[104, 112, 104, 96, 104]", reported(tv, 5));

        // exposure compensation is refused in M, and steps -1, 0, +1 EV in Av
        activity = openHdr(HDRActivity.createHdrIntent(4, null));
        activity.onGoClick(null);
        // After idling, no screen has been started, so the first Go in this mode was refused.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // 0xD105 is set to 2 on the camera before the second try, which goes through.
        setProperty(activity, 0xD105L, 2);
        List<Long> ec = watch(activity, 0xD104L);
        activity.onGoClick(null);
        reviewed(activity, 100);
        // Counts are cumulative from the one baseline: three for the first run and three for this
        // one.
        assertEquals(before + 6, camera.objects().size());
        assertEquals("[0, 248, 0, 8, 0]", reported(ec, 5));

        // bulb, with the shutter speed on BULB: three timed exposures, the ISO held
        setProperty(activity, 0xD102L, 12);
        activity = openHdr(HDRActivity.createBulbIntent(3, 1000, null));
        activity.onGoClick(null);
        reviewed(activity, 100);
        assertEquals(before + 9, camera.objects().size());
        assertEquals(72, camera.property(0xD103));
    }

    @Test
    public void focusBracketDrivesTheLensBetweenThreeShots() throws Exception {
        // Three shots, two lens steps apart.
        setPrefs("focus_bracket_shots", 3, "focus_bracket_stepsize", 2, "focus_pull", "75");
        FocusBracketActivity activity = open(FocusBracketActivity.class, FocusBracketActivity.createLaunchIntent(null), R.id.text_shots);

        // with ISO on auto there is no exposure to bracket
        setProperty(activity, 0xD103L, 0);
        activity.findViewById(R.id.text_type_hdr).performClick();
        assertEquals("Camera is not set to M, Av or Tv mode, or ISO is set to auto", message(dialog()));
        // ISO goes back to 72 so the bracketing run below is not refused.
        setProperty(activity, 0xD103L, 72);

        int before = camera.objects().size(), from = camera.operations().size();
        activity.onGoClick(null);
        reviewed(activity, 100);
        assertEquals(before + 3, camera.objects().size());
        // shutter presses (0x9128) with a lens drive (0x9155, 2 steps far) between them
        StringBuilder seq = new StringBuilder();
        // Runs of the same operation collapse to one letter and every other operation is ignored,
        // so shutter, shutter, drive, shutter, drive, drive, shutter gives "SDSDS".
        for (int op : camera.operations().subList(from, camera.operations().size())) {
            String s = (op == 0x9128) ? "S" : (op == 0x9155) ? "D" : "";
            if (!s.isEmpty() && ((seq.length() == 0) || (seq.charAt(seq.length() - 1) != s.charAt(0)))) seq.append(s);
        }
        assertEquals("SDSDS", seq.toString());
        // First parameter of the last lens drive sent.
        assertEquals(0x8002, camera.lastParams(0x9155)[0]);
    }

    @Test
    public void focusBracketFromTheMenuShootsFromHereToPresetA() throws Exception {
        LiveViewActivity main = openMain();
        // The long press stores the current lens position as preset A.
        main.findViewById(R.id.focus_pull_a).performLongClick();   // A at position 0
        View back = main.findViewById(R.id.focus_pull_backward);
        LiveViewControlsTest.touch(back, MotionEvent.ACTION_DOWN);
        // The button is held until the lens has moved at least two positions back from A; the
        // clock is not advanced.
        LiveViewActivityTest.waitFor("lens driven", 0, () -> main.focusPosition <= -2);
        LiveViewControlsTest.touch(back, MotionEvent.ACTION_UP);
        // The lens may stop past -2, so the shot count is the actual distance back to A: at -3,
        // three shots.
        int shots = -main.focusPosition;

        LiveViewControlsTest.clickSetting(main, 4101);
        AlertDialog d = dialog();
        // The dialog lists Manual and only the presets that are stored.
        assertEquals(2, d.getListView().getAdapter().getCount());   // Manual, and A (B is not stored)
        shadowOf(d).clickOnItem(1);
        // The focus-bracket screen is built from the intent the main screen started after A was
        // picked.
        FocusBracketActivity activity = open(FocusBracketActivity.class, shadowOf(main).getNextStartedActivity(), R.id.text_shots);
        assertEquals("Shots: " + shots, ((TextView)activity.findViewById(R.id.text_shots)).getText().toString());
        int before = camera.objects().size();
        activity.onGoClick(null);
        reviewed(activity, 100);
        assertEquals(before + shots, camera.objects().size());
        // First parameter of the last lens drive, asserted to differ from the manual test's
        // 0x8002.
        assertEquals(0x8001, camera.lastParams(0x9155)[0]);   // small steps toward A (far)
    }
}
