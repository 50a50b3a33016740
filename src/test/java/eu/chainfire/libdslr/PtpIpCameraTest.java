package eu.chainfire.libdslr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import camerastub.CameraStub;

import java.util.function.Supplier;

/** The camera protocol layer against the camera stand-in, found through the app's own discovery. */
@RunWith(RobolectricTestRunner.class)
public class PtpIpCameraTest {
    private CameraStub stub;
    private Context context;
    private DslrCamera camera;
    /**
     * A one-element array, so the lambda given to initDevice can increment it.
     */
    private final int[] failures = new int[1];

    @Before
    public void connect() throws Exception {
        PtpIpServer.broadcastAddress = "127.0.0.1";
        PtpIpServer.ssdpAddress = "127.0.0.1";
        stub = CameraStub.start();
        context = RuntimeEnvironment.getApplication();
        // The boolean array receives whether registration is needed, as the last test shows.
        camera = PtpDeviceDetector.getInstance().findDevice(context, 0, 4, false, new boolean[1]);
        assertTrue(camera instanceof PtpIpConnection);
        assertTrue(camera.initDevice(context, null, null, null, h -> failures[0]++, null, null, null));
    }

    @After
    public void disconnect() {
        stub.stop();
        if (camera != null) camera.releaseDevice();
        // reset clears what the detector learned, so the next test's findDevice searches again.
        PtpDeviceDetector.getInstance().reset();
    }

    @Test
    public void opensSessionSetsPropertyAndReadsThumbnail() {
        assertEquals("Canon EOS 60D", camera.getSession().getDeviceInfo().model);
        // Opening the session must have sent exactly these two operations first, in this order.
        assertEquals(java.util.Arrays.asList(0x1001, 0x1002), stub.operations().subList(0, 2));

        EosCamera eos = camera.getDeviceState();
        assertTrue(eos.setPropertyLong(0xD103, 80));
        assertEquals(80, stub.property(0xD103));
        // The new value reaches the cached property only after an event poll.
        eos.pollEventsNow();
        assertEquals(80, eos.getProperty(0xD103L).value);

        PtpDevice device = camera.getSession();
        long[] handles = device.getObjectHandles(device.getStorageIds()[0]);
        CameraStub.StubObject first = stub.objects().get(0);
        assertEquals(first.handle, handles[0]);
        ObjectInfo info = device.getObjectInfo(handles[0]);
        assertEquals(first.name, info.fileName);
        // getObjectData must return the object's thumbnail bytes, not its full data.
        assertArrayEquals(first.thumb, device.getObjectData(info));
    }

    @Test
    public void keepsTheFocusDelayItIsGiven() {
        EosCamera eos = camera.getDeviceState();
        assertTrue(eos.setPropertyLong(0x1004, 2000));   // kept on the phone, in ms
        assertEquals(2000, eos.getProperty(0x1004L).value);
    }

    @Test
    public void initialisingAgainClosesTheOpenSessionFirst() {
        int before = stub.operations().size();
        camera.reinitDevice(context);
        // Reinitialising logs one operation and then repeats the two that opened the session, and
        // it still leaves a device state.
        assertEquals(java.util.Arrays.asList(0x1003, 0x1001, 0x1002), stub.operations().subList(before, before + 3));
        assertNotNull(camera.getDeviceState());
    }

    @Test
    public void retriesWhileCameraIsBusy() {
        stub.busyFor(2);
        assertTrue(camera.getDeviceState().setPropertyLong(0xD103, 77));
        assertEquals(77, stub.property(0xD103));
    }

    @Test
    public void refusedOperationsReportFailure() {
        // the camera refuses a value it does not offer
        assertFalse(camera.getDeviceState().setPropertyLong(0xD103, 79));
        // The refused set leaves the property at its earlier value of 72.
        assertEquals(72, stub.property(0xD103));
        // an operation the connection does not know goes nowhere
        int before = stub.operations().size();
        assertEquals(0, camera.sendSimpleCommand(0x5001));
        assertEquals(before, stub.operations().size());
    }

    @Test
    public void shortReplyFailsTheConnection() {
        stub.cutNextReply();
        // With the reply cut short, the call must yield an empty array rather than throw.
        assertEquals(0, camera.getSession().getStorageIds().length);
        // the link is gone: replies read empty until the peer's reset arrives (timing), then the
        // write fails, which reports the connection failed once
        long deadline = System.currentTimeMillis() + 10000;
        int result;
        // While commands return -6 the failure callback must not have fired, and the 10 s deadline
        // stops the loop from spinning forever.
        while ((result = camera.sendSimpleCommand(0x911D)) == -6) {
            assertEquals(0, failures[0]);
            assertTrue(System.currentTimeMillis() < deadline);
        }
        assertEquals(-9, result);
        // The connection must be reported failed exactly once, and later commands keep failing.
        assertEquals(1, failures[0]);
        assertTrue(camera.sendSimpleCommand(0x911D) < 0);
    }

    /** What the call returns, or null when it has not returned within 20 s. */
    @SuppressWarnings("unchecked")
    private static <T> T within20s(Supplier<T> call) throws InterruptedException {
        // The array lets the lambda hand back its result. The daemon thread lets a hung call not
        // keep the JVM alive, and null is returned if the call has not finished when the join
        // times out.
        Object[] result = new Object[1];
        Thread thread = new Thread(() -> result[0] = call.get());
        thread.setDaemon(true);
        thread.start();
        thread.join(20000);
        return (T) result[0];
    }

    @Test
    public void linkLostBetweenDataPacketsFailsTheConnection() throws Exception {
        stub.cutNextReply(20);   // the start-data packet only
        assertArrayEquals(new long[0], within20s(() -> camera.getSession().getStorageIds()));
        assertEquals(1, failures[0]);
    }

    @Test
    public void linkLostInsideADataPacketFailsTheConnection() throws Exception {
        // 36 = 20 for the start-data packet + 12 for the end-data header + 4 of its 8 payload
        // bytes.
        stub.cutNextReply(36);   // the start-data packet, the end-data packet's header and 4 of its 8 bytes
        assertArrayEquals(new long[0], within20s(() -> camera.getSession().getStorageIds()));
        assertEquals(1, failures[0]);
    }

    @Test
    public void ssdpReadsADeviceDescriptionOver16KiB() throws Exception {
        // Over 20 KiB of comment padding pushes the device description past 16 KiB.
        stub.descriptionExtra = "<!-- " + "x".repeat(20 * 1024) + " -->";
        // reset forgets the camera found in setUp, so this search has to fetch the padded
        // description.
        PtpDeviceDetector.getInstance().reset();
        assertTrue(within20s(() -> PtpDeviceDetector.getInstance().findDevice(context, 0, 8, false, new boolean[1])) instanceof PtpIpConnection);
    }

    @Test
    public void ssdpCameraOfAnotherPhoneNeedsRegistration() {
        // With this target id, findDevice must return null and set the registration flag.
        stub.targetId = "00000000-0000-0000-0000-000000000001";
        PtpDeviceDetector.getInstance().reset();
        boolean[] registration = new boolean[1];
        assertNull(PtpDeviceDetector.getInstance().findDevice(context, 0, 8, false, registration));
        assertTrue(registration[0]);
    }
}
