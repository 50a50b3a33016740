package eu.chainfire.dslrcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;

import camerastub.CameraStub;

import eu.chainfire.libdslr.CameraSessionThread;
import eu.chainfire.libdslr.PTPAttachedActivity;
import eu.chainfire.libdslr.PTPService;
import eu.chainfire.libdslr.PtpIpServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.xmlpull.v1.XmlPullParser;

/** The main screen started as users start it, behind the licence check, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewActivityTest {
    private CameraStub camera;
    private PTPService service;
    private ActivityController<LiveViewActivity> screen;

    /** Loopback discovery, the licence answered as the test's own call, and PTPService ready to bind. */
    static PTPService prepare() {
        PtpIpServer.broadcastAddress = "127.0.0.1";
        PtpIpServer.ssdpAddress = "127.0.0.1";
        LiveViewActivity.licensed = Boolean.TRUE;
        Application app = RuntimeEnvironment.getApplication();
        PTPService service = Robolectric.buildService(PTPService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PTPService.class), service.onBind(null));
        return service;
    }

    /** Runs the main looper until the condition holds */
    static boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Idles the main looper until done; advance moves the paused clock on (the session thread's event poll follows it). */
    static void waitFor(String what, int advance, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            if (advance > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(advance));
            Thread.sleep(20);
        }
    }

    /** Moves the paused clock on with real time, as a phone's clock moves, until interrupted */
    static Thread clockMoving() {
        Thread clock = new Thread(() -> {
            while (true) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        clock.setDaemon(true);
        clock.start();
        return clock;
    }

    /** Stops the sessions, the clock moving meanwhile: a screen handing its session back waits out a live-view frame by it */
    static void stopSessions(PTPService service) {
        Thread clock = clockMoving();
        for (CameraSessionThread t : service.getThreads()) t.stopSession(true);
        clock.interrupt();
    }

    static Bitmap frame(LiveViewActivity activity) {
        return (activity.liveViewImage.getDrawable() instanceof BitmapDrawable) ? ((BitmapDrawable)activity.liveViewImage.getDrawable()).getBitmap() : null;
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) stopSessions(service);
        if (camera != null) camera.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opensFromLauncherConnectsAndDrawsLiveView() throws Exception {
        camera = CameraStub.start();
        service = prepare();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LiveViewActivity.class.getName(), launch.getComponent().getClassName());
        screen = Robolectric.buildActivity(LiveViewActivity.class, launch).setup();
        LiveViewActivity activity = screen.get();

        assertTrue("no live-view frame drawn", await(() -> frame(activity) != null, 30000));
        assertTrue(activity.isConnected());

        // grid: thirds lines in grey; then through the other grid modes back to off
        View grid = activity.findViewById(R.id.button_grid);
        grid.performClick();
        waitFor("grid", 50, () -> pixels(frame(activity), true, 0xB0B0B0) > frame(activity).getHeight() / 2);
        for (int i = 0; i < 8; i++) grid.performClick();
        waitFor("grid off", 50, () -> pixels(frame(activity), true, 0xB0B0B0) == 0);
        // histogram: the camera's counts on a black box (the scene has no black; focus frames have a few black shadow lines)
        View histogram = activity.findViewById(R.id.button_histogram);
        histogram.performClick();
        waitFor("histogram", 50, () -> pixels(frame(activity), false, 0x000000) > 5000);
        histogram.performClick();
        histogram.performClick();
        waitFor("histogram off", 50, () -> pixels(frame(activity), false, 0x000000) < 5000);

        // Back, OK: the screen hands the session back and the service stops itself after its delay
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        screen.pause().stop().destroy();
        screen = null;
        waitFor("service stopped", 100, () -> shadowOf(app).getNextStoppedService() != null);
    }

    /** Pixels near the colour, in the columns around a third of the width or in the whole frame */
    private static int pixels(Bitmap b, boolean third, int rgb) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = third ? b.getWidth() / 3 - 1 : 0; x < (third ? b.getWidth() / 3 + 2 : b.getWidth()); x++) {
                int p = b.getPixel(x, y);
                if ((Math.abs(((p >> 16) & 255) - (rgb >> 16)) < 8) && (Math.abs(((p >> 8) & 255) - ((rgb >> 8) & 255)) < 8) && (Math.abs((p & 255) - (rgb & 255)) < 8)) n++;
            }
        }
        return n;
    }

    @Test
    public void withoutTheServiceTheLiveViewQualityRowOpensNothing() throws Exception {
        PtpIpServer.broadcastAddress = "127.0.0.1";
        PtpIpServer.ssdpAddress = "127.0.0.1";
        LiveViewActivity.licensed = Boolean.TRUE;   // the service is not there to bind
        screen = Robolectric.buildActivity(LiveViewActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        LiveViewControlsTest.clickSetting(screen.get(), 61443);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void usbAttachStartsTheMainScreen() throws Exception {
        // the platform matches a plugged-in still-image (PTP) camera to the activity by its filter
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, PTPAttachedActivity.class), PackageManager.GET_META_DATA);
        XmlResourceParser filter = app.getResources().getXml(info.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        int tag;
        while (((tag = filter.next()) != XmlPullParser.END_DOCUMENT) && !((tag == XmlPullParser.START_TAG) && filter.getName().equals("usb-device"))) ;
        assertEquals("6", filter.getAttributeValue(null, "class"));

        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        PTPAttachedActivity start = Robolectric.buildActivity(PTPAttachedActivity.class, attached).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertTrue(start.isFinishing());
        ComponentName target = next.resolveActivity(app.getPackageManager());
        assertEquals(LiveViewActivity.class.getName(), target.getClassName());
    }

    @Test
    public void losingTheCameraIsReportedThenConnectingAsksToRetry() throws Exception {
        camera = CameraStub.start();
        service = prepare();
        screen = Robolectric.buildActivity(LiveViewActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        LiveViewActivity lost = screen.get();
        waitFor("connected", 0, lost::isConnected);

        // the camera goes away: the screen says so, and OK starts it again, which finds no camera
        camera.stop();
        camera = null;
        waitFor("disconnect message", 100, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return (d != null) && d.isShowing() && "The camera has been disconnected.".equals(shadowOf(d).getMessage().toString());
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = shadowOf(lost).getNextStartedActivity();
        assertTrue(lost.isFinishing());
        screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(LiveViewActivity.class, again).setup();

        assertTrue("no retry dialog", await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return (d != null) && d.isShowing() && "No camera found".equals(shadowOf(d).getTitle().toString());
        }, 30000));
        assertEquals("Retry", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(screen.get().isConnected());

        // the camera is back: Retry connects to it again
        camera = CameraStub.start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("connected again", 0, screen.get()::isConnected);
    }
}
