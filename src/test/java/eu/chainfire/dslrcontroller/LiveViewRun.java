package eu.chainfire.dslrcontroller;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import camerastub.CameraStub;

import eu.chainfire.libdslr.PTPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its users do, under Robolectric: the camera stand-in on loopback, then
 * LiveViewActivity from the launcher intent. Every second it prints what the screen shows (the
 * visible views' ids and texts, a dialog on top, the live-view frame size) for run.seconds
 * seconds (default 30). Not a test (its name keeps it out of the test run):
 *   mvn -B -q test -Dtest=LiveViewRun -Drun.seconds=30 -Dsurefire.failIfNoSpecifiedTests=false
 * The real start meets the licence check, which refuses here; the run begins behind it by setting
 * LiveViewActivity.licensed itself.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewRun {
    @Test
    public void run() throws Exception {
        long seconds = Long.parseLong(System.getProperty("run.seconds", "30"));
        CameraStub camera = CameraStub.start();
        PTPService service = LiveViewActivityTest.prepare();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<LiveViewActivity> screen = Robolectric.buildActivity(LiveViewActivity.class, launch).setup();
        LiveViewActivity activity = screen.get();
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            LiveViewActivityTest.await(() -> false, 1000);
            StringBuilder s = new StringBuilder(String.format("[%s] connected=%s", app.getPackageName(), activity.isConnected()));
            Bitmap frame = LiveViewActivityTest.frame(activity);
            s.append(frame == null ? " frame=none" : String.format(" frame=%dx%d", frame.getWidth(), frame.getHeight()));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if ((dialog != null) && dialog.isShowing()) describe(dialog.getWindow().getDecorView(), s.append("\n  dialog:"));
            describe(activity.getWindow().getDecorView(), s.append("\n  screen:"));
            System.out.println(s);
        }
        screen.pause().stop().destroy();
        LiveViewActivityTest.stopSessions(service);
        camera.stop();
    }

    private static void describe(View v, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE) return;
        if ((v.getId() != View.NO_ID) && (v.getId() >>> 24 == 0x7f)) {
            s.append(' ').append(v.getResources().getResourceEntryName(v.getId()));
            if (v instanceof TextView) s.append("=\"").append(((TextView)v).getText()).append('"');
        } else if ((v instanceof TextView) && (((TextView)v).getText().length() > 0)) {
            s.append(" \"").append(((TextView)v).getText()).append('"');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) describe(((ViewGroup)v).getChildAt(i), s);
        }
    }
}
