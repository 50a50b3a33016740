package eu.chainfire.libdslr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import camerastub.CameraStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSystemClock;

/** PTPService bound as a screen binds it, its session thread talking to the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PTPServiceTest {
    private CameraStub camera;
    private PTPService service;
    private HandlerThread events;
    private Handler handler;
    /** TaskCallback results: "connected:id", "failed:id", "register:id" */
    private final BlockingQueue<String> sessions = new LinkedBlockingQueue<>();
    /**
     * What waitForConnection returned in the latest connect call.
     */
    private boolean found;

    @Before
    public void setUp() {
        PtpIpServer.broadcastAddress = "127.0.0.1";
        PtpIpServer.ssdpAddress = "127.0.0.1";
        // Listeners get a looper thread of their own, so their callbacks can run while the test
        // thread blocks on a queue poll.
        events = new HandlerThread("listeners");
        events.start();
        handler = new Handler(events.getLooper());
    }

    @After
    public void tearDown() {
        if (service != null) for (CameraSessionThread t : service.getThreads()) t.stopSession(true);
        if (camera != null) camera.stop();
        events.quit();
    }

    /** Starts the service and binds it through PTPService.startAndBind, then connects as ConnectTask does. */
    private CameraBinder connect(int flags) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PTPService.class).create().get();
        // Robolectric's bindService hands back the binder registered for this component, here the
        // service's own onBind result.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PTPService.class), service.onBind(null));
        PtpServiceConnection connection = PTPService.startAndBind(app, new Handler(Looper.getMainLooper()), null, null);
        // The bind result goes through the main looper, which runs only when idled, so
        // connection.service is read after this.
        shadowOf(Looper.getMainLooper()).idle();
        CameraBinder binder = connection.service;
        while ((service.threadCount() == 0) || !binder.isStorageScanned()) Thread.sleep(20);
        TaskCallback callback = new TaskCallback() {
            public void onConnectFailed(int id) { sessions.add("failed:" + id); }
            public void onConnected(int id) { sessions.add("connected:" + id); }
            public void onRegistrationRequired(int id) { sessions.add("register:" + id); }
        };
        found = binder.waitForConnection(handler, callback, true, flags, false);
        binder.selectCamera(0);
        return binder;
    }

    @Test
    public void setsPropertyAndReportsTheChange() throws Exception {
        camera = CameraStub.start();
        CameraBinder binder = connect(15);
        assertTrue(found);
        assertTrue(sessions.poll(5, TimeUnit.SECONDS).startsWith("connected:"));
        assertTrue(binder.isConnected());
        assertEquals("Camera Remote", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        BlockingQueue<long[]> changes = new LinkedBlockingQueue<>();
        binder.addListener(0, handler, (PropertyValueListener)(id, code, value, count) -> changes.add(new long[] { code, value }));
        assertTrue(binder.setProperty(0xD103L, 80L));   // ISO 200
        assertEquals(80, camera.property(0xD103));
        long[] change = null;
        // Each pass moves the shadow clock by one event-poll interval and waits up to 100 ms for a
        // change. Changes for other properties are skipped, and 50 passes bound the wait.
        for (int i = 0; (i < 50) && ((change == null) || (change[0] != 0xD103L) || (change[1] != 80)); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(300));   // the session thread's event poll interval
            change = changes.poll(100, TimeUnit.MILLISECONDS);
        }
        assertTrue("no change event for ISO", (change != null) && (change[0] == 0xD103L) && (change[1] == 80));
        // The cached value read back must match the value the camera reported.
        assertEquals(80, binder.readValue(0xD103L).value);
    }

    @Test
    public void downloadsAndDeletesImageAndStreamsMovie() throws Exception {
        camera = CameraStub.start();
        CameraBinder binder = connect(15);
        assertTrue(sessions.poll(5, TimeUnit.SECONDS).startsWith("connected:"));

        long[] storages = binder.getStorageIds();
        assertEquals(1, storages.length);
        long[] handles = binder.getObjectHandles(storages[0]);
        ObjectInfo[] infos = binder.getObjectInfos(handles);
        assertEquals(camera.objects().size(), infos.length);
        ObjectInfo image = infos[0], movie = infos[2];
        assertEquals("IMG_0001.JPG", image.fileName);

        // transferFile returns the local path of the download, and that path must also appear in
        // the media cache's item table.
        String path = binder.transferFile(image);
        assertNotNull(path);
        assertTrue(Arrays.equals(camera.objects().get(0).data, java.nio.file.Files.readAllBytes(new File(path).toPath())));
        Cursor c = MediaCacheManager.getInstance(RuntimeEnvironment.getApplication()).getDatabase().getReadableDatabase()
                .query("item", null, "filename_location = ?", new String[] { path }, null, null, null);
        assertEquals(1, c.getCount());
        c.close();

        // the gallery scan over the stored images, with its progress
        BlockingQueue<String> progress = new LinkedBlockingQueue<>();
        binder.rescanMedia(true, true, handler, (handled, total) -> progress.add(handled + "/" + total));
        // "0/1" is the first progress report: none handled yet of the one stored image.
        assertEquals("0/1", progress.poll(5, TimeUnit.SECONDS));

        // deleteObject goes into the same queue, so it returns only after the rescan has run.
        assertTrue(binder.deleteObject(image.handle));   // queued after the scan, so that has run
        // By now the local path must be among the paths handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        // Three objects before the delete, two after.
        assertEquals(2, camera.objects().size());

        // a player seeking into the movie
        byte[] data = camera.objects().get(1).data;
        String url = binder.getFileUrl(movie.handle);
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        try (Socket s = new Socket("127.0.0.1", Integer.parseInt(url.substring(17, url.lastIndexOf('/'))))) {
            s.getOutputStream().write(("GET " + url.substring(url.lastIndexOf('/')) + " HTTP/1.1\r\nRange: bytes=1000-\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            byte[] buf = new byte[65536];
            // Reads to end of stream, so the server must close the connection after sending the
            // response.
            for (int n; (n = in.read(buf)) >= 0; ) b.write(buf, 0, n);
            String all = new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
            int body = all.indexOf("\r\n\r\n") + 4;
            String header = all.substring(0, body);
            assertTrue(header, header.startsWith("HTTP/1.1 206"));
            // For a 5000-byte movie this expects Content-Length: 4000, and the body must be
            // exactly the bytes from offset 1000 on.
            assertTrue(header, header.contains("Content-Length: " + (data.length - 1000) + "\r\n"));
            assertTrue(Arrays.equals(Arrays.copyOfRange(data, 1000, data.length), Arrays.copyOfRange(b.toByteArray(), body, b.size())));
        }
    }

    @Test
    public void reportsNoCameraAndShutsDownWhenLeft() throws Exception {
        CameraBinder binder = connect(4);
        assertFalse(found);
        assertFalse(binder.isConnected());
        // No TaskCallback at all may fire.
        assertEquals(null, sessions.poll(200, TimeUnit.MILLISECONDS));

        // the screen shows (onResume), then goes away (onPause) and no other one comes
        Activity screen = Robolectric.buildActivity(Activity.class).get();
        binder.cancelAutoShutdown(screen);
        binder.scheduleAutoShutdown(screen, handler, 0);
        Intent stopped = null;
        // Each pass moves the shadow clock 500 ms and sleeps 50 ms in real time so the handler
        // thread can act. The service must report stopped within 50 passes.
        for (int i = 0; (i < 50) && (stopped == null); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Thread.sleep(50);
            stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        }
        assertEquals(PTPService.class.getName(), stopped.getComponent().getClassName());
    }
}
