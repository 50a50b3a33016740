package eu.chainfire.dslrcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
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

    static Bitmap frame(LiveViewActivity activity) {
        return (activity.liveViewImage.getDrawable() instanceof BitmapDrawable) ? ((BitmapDrawable)activity.liveViewImage.getDrawable()).getBitmap() : null;
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) for (CameraSessionThread t : service.getThreads()) t.stopSession(true);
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
    }

    @Test
    public void usbAttachStartsTheMainScreen() {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        PTPAttachedActivity start = Robolectric.buildActivity(PTPAttachedActivity.class, attached).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertTrue(start.isFinishing());
        ComponentName target = next.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        assertEquals(LiveViewActivity.class.getName(), target.getClassName());
    }

    @Test
    public void connectWithoutCameraAsksToRetry() throws Exception {
        service = prepare();
        screen = Robolectric.buildActivity(LiveViewActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        assertTrue("no retry dialog", await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return (d != null) && d.isShowing() && "No camera found".equals(shadowOf(d).getTitle().toString());
        }, 30000));
        assertEquals("Retry", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(screen.get().isConnected());
    }
}
