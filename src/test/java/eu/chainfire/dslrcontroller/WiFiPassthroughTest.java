/*
 * Checks the Wi-Fi passthrough, where this phone serves a camera on shadowed USB to a second phone
 * over PTP/IP. The first test runs it through the passthrough screen with the service bound
 * through the shadow. It drops a raw socket client that stays idle, answers a UDP search and
 * passes a second phone's commands to the camera. It then shuts the screen and checks that the
 * main screen shows and sets the value that phone wrote. The second test builds the server
 * directly, with a thread polling it, and checks that a camera refusal reaches the phone and that
 * the server's own values arrive as property values. tearDown releases the phone connections first
 * and only then stops the server thread and the USB device.
 */
package eu.chainfire.dslrcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import camerastub.CameraStub;

import eu.chainfire.libdslr.ConnectionRegistry;
import eu.chainfire.libdslr.ConnectionType;
import eu.chainfire.libdslr.DslrCamera;
import eu.chainfire.libdslr.PTPService;
import eu.chainfire.libdslr.PtpDeviceDetector;
import eu.chainfire.libdslr.PtpIpConnection;
import eu.chainfire.libdslr.PtpIpServer;
import eu.chainfire.libdslr.UsbCameraShadows;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The phone serves its USB camera (the stand-in on the shadowed USB) to a second phone over PTP/IP. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { UsbCameraShadows.Connection.class, UsbCameraShadows.Request.class, UsbCameraShadows.Device.class })
public class WiFiPassthroughTest {
    private PTPService service;
    private DslrCamera phone2;
    private ActivityController<LiveViewActivity> main;
    private Thread clock;
    private DslrCamera usb;
    private PtpIpServer server;
    private Thread serving;
    // Stop flag for the serving loop; volatile because that thread reads it while tearDown sets
    // it.
    private volatile boolean served;

    @After
    public void tearDown() throws Exception {
        if (phone2 != null) phone2.releaseDevice();
        if (main != null) main.pause().stop().destroy();
        if (clock != null) clock.interrupt();
        if (service != null) LiveViewActivityTest.stopSessions(service);
        if (serving != null) {
            // The flag is set before stop so the loop ends, and the thread is joined before the
            // USB device is released, so poll is no longer using it.
            served = true;
            server.stop();
            serving.join();
            usb.releaseDevice();
        }
        // The detector is reset so the next test looks for its device afresh.
        PtpDeviceDetector.getInstance().reset();
    }

    private static void waitFor(String what, BooleanSupplier done) throws Exception {
        // A real 20 s deadline, not the paused Robolectric clock. Each round idles the main looper
        // so caption updates posted by server threads are applied, then sleeps 20 ms to give those
        // threads time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void secondPhoneFindsTheServerAndReadsTheCameraThroughIt() throws Exception {
        // Broadcast and SSDP traffic goes to loopback, so discovery stays inside this machine.
        PtpIpServer.broadcastAddress = "127.0.0.1";
        PtpIpServer.ssdpAddress = "127.0.0.1";
        Application app = RuntimeEnvironment.getApplication();
        CameraStub camera = new CameraStub();
        UsbCameraShadows.attach(app, camera);
        service = Robolectric.buildService(PTPService.class).create().get();
        // Binding to PTPService from the app now returns this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PTPService.class), service.onBind(null));
        WiFiPassthroughActivity activity = Robolectric.buildActivity(WiFiPassthroughActivity.class).setup().get();
        // This caption shows the server is listening.
        waitFor("passthrough on", () -> "Waiting for connection ...".equals(String.valueOf(activity.caption.getText())));

        // a phone that opens both channels and then sends no command is dropped after the idle timeout
        try (Socket command = new Socket(InetAddress.getLoopbackAddress(), 15740);
             Socket event = new Socket(InetAddress.getLoopbackAddress(), 15740)) {
            // Both sockets connect to the same port: first the command channel, then the event
            // channel. Each packet opens with a little-endian length and type, and the rest is
            // zero-filled. The 34-byte reply is read in full before the event channel is opened.
            command.getOutputStream().write(ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN).putInt(30).putInt(1).array());
            command.getInputStream().readNBytes(34);
            event.getOutputStream().write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(12).putInt(3).putInt(1).array());
            waitFor("idle phone connected", () -> "Connected !".equals(String.valueOf(activity.caption.getText())));
            // After that the client sends nothing, and the caption goes back to waiting once the
            // server drops it.
            waitFor("idle phone dropped", () -> "Waiting for connection ...".equals(String.valueOf(activity.caption.getText())));
        }

        // the second phone's search; sent from a spare port, as the server holds UDP 1899 in this process
        String hello;
        // Port 0 picks any free local port.
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            udp.setSoTimeout(5000);
            byte[] search = "DSLRCONTROLLER/1.0\r\nSTATUS:SEARCH\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
            udp.send(new DatagramPacket(search, search.length, InetAddress.getLoopbackAddress(), 1899));
            DatagramPacket reply = new DatagramPacket(new byte[512], 512);
            udp.receive(reply);
            hello = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII);
        }
        assertTrue(hello, hello.startsWith("DSLRCONTROLLER/1.0\r\n") && hello.contains("STATUS:HELLO\r\n"));
        String host = hello.split("HOST:")[1].split("\r\n")[0];
        assertEquals("127.0.0.1", host);
        phone2 = new PtpIpConnection(app, 302781188, host, ConnectionType.WIFI_SELF,
                ConnectionRegistry.getConnection(app, ConnectionType.WIFI_SELF));
        int before = camera.operations().size();
        assertTrue(phone2.initDevice(app, null, null, null, null, null, null, null));
        assertEquals(camera.model, phone2.getSession().getDeviceInfo().model);
        // The first two operations the camera sees after initDevice, showing the phone's setup
        // commands reach the USB camera.
        assertEquals(Arrays.asList(0x1001, 0x1002), camera.operations().subList(before, before + 2));
        waitFor("connected shown", () -> "Connected !".equals(String.valueOf(activity.caption.getText())));
        assertTrue(phone2.getDeviceState().setPropertyLong(0xD103, 80));   // the second phone sets ISO 200
        phone2.releaseDevice();
        phone2 = null;

        activity.onCloseClick(null);
        // Closing shows a progress dialog before the screen finishes.
        assertEquals("Shutting down ...", String.valueOf(shadowOf((ProgressDialog)ShadowDialog.getLatestDialog()).getMessage()));
        waitFor("closed", activity::isFinishing);

        // back on the main screen, it shows the camera's value and sets a new one (the clock moving,
        // as the option grid waits on the session while live view runs)
        clock = LiveViewActivityTest.clockMoving();
        LiveViewActivity.licensed = Boolean.TRUE;
        main = Robolectric.buildActivity(LiveViewActivity.class).setup();
        TextView iso = (TextView)main.get().findViewById(R.id.option_iso);
        // The value the second phone wrote is shown here as ISO 200, so the main screen reads it
        // back from the camera.
        LiveViewActivityTest.waitFor("ISO 200 shown", 100, () -> iso.getText().toString().equals("ISO 200"));
        iso.performClick();
        GridView grid = (GridView)main.get().findViewById(R.id.liveview_options);
        int pos = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The last item with value 88 wins; if none matches, pos stays -1 and the view lookup
            // below fails.
            if (((OptionItem)grid.getAdapter().getItem(i)).value == 88) pos = i;   // ISO 400
        }
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        // The grid click reaches the camera before the assert, with no wait in between.
        assertEquals(88, camera.property(0xD103));
        LiveViewActivityTest.waitFor("ISO 400 shown", 100, () -> iso.getText().toString().equals("ISO 400"));
    }

    @Test
    public void appModeSendsItsValuesAsPropertyValuesAndPassesRefusalsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbCameraShadows.attach(app, new CameraStub());
        usb = PtpDeviceDetector.getInstance().findDevice(app, 0, 1, false, new boolean[1]);
        assertTrue(usb.connect(app, new Intent(), false, false));
        assertTrue(usb.initDevice(app, null, null, null, null, null, null, null));
        server = new PtpIpServer(app, usb, 0, 1);   // 1: also serves the camera maker's app
        server.start();
        // Polls the server until tearDown sets served.
        serving = new Thread(() -> { while (!served) server.poll(); });
        serving.start();
        phone2 = new PtpIpConnection(app, 302781188, "127.0.0.1", ConnectionType.WIFI_SELF,
                ConnectionRegistry.getConnection(app, ConnectionType.WIFI_SELF));
        assertTrue(phone2.connect(app));

        // without a session the camera refuses the event list, and the phone gets that answer
        assertTrue(phone2.sendSimpleCommand(0x1003) >= 0);
        // The camera's refusal comes back as a negative number from the phone's command call.
        assertEquals(-0x2003, phone2.sendCommand(0x9116, -1L, new byte[65536], 65536));

        // in the session's first event list the server's own values come as property values
        assertTrue(phone2.initDevice(app, null, null, null, null, null, null, null));
        // Read from the device state filled by initDevice; the test sends no get-property request
        // of its own.
        assertEquals(1, phone2.getDeviceState().getProperty(0xD1A3L).value);
    }
}
