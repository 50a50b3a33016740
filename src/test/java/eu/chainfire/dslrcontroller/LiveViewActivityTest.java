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

    /** Stops the sessions, the clock moving meanwhile: a screen handing its session back waits out a live-view frame by it */
    static void stopSessions(PTPService service) {
        Thread clock = new Thread(() -> {
            while (true) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        clock.start();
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

        // Back, OK: the screen hands the session back and the service stops itself after its delay
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        screen.pause().stop().destroy();
        screen = null;
        waitFor("service stopped", 100, () -> shadowOf(app).getNextStoppedService() != null);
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
