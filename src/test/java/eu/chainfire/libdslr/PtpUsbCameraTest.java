/*
 * Runs the PTP layer over USB. UsbCameraShadows plugs CameraStub in as a shadowed USB device, and
 * PtpDeviceDetector finds it as a PtpUsbConnection. Both connect and initDevice must succeed
 * before the session is used. After each test the device is released and the detector is reset.
 */
package eu.chainfire.libdslr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import camerastub.CameraStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The camera protocol layer over USB: the stand-in behind the shadowed UsbManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { UsbCameraShadows.Connection.class, UsbCameraShadows.Request.class, UsbCameraShadows.Device.class })
public class PtpUsbCameraTest {
    private DslrCamera camera;

    @After
    public void tearDown() {
        // Releases the device and clears the detector, so the next test discovers the device
        // afresh.
        if (camera != null) camera.releaseDevice();
        PtpDeviceDetector.getInstance().reset();
    }

    @Test
    public void downloadsAMovieInQueuedReadsAndReportsARefusedValue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraStub stub = new CameraStub();
        UsbCameraShadows.attach(context, stub);
        camera = PtpDeviceDetector.getInstance().findDevice(context, 0, 1, false, new boolean[1]);
        assertTrue(camera instanceof PtpUsbConnection);
        // The empty Intent stands for the permission reply, because attach has already granted
        // permission.
        assertTrue(camera.connect(context, new Intent(), false, false));   // permission is granted
        assertTrue(camera.initDevice(context, null, null, null, null, null, null, null));

        // the movie comes in two GetPartialObject calls, each read as a packet and queued 8 KiB requests
        CameraStub.StubObject movie = stub.objects().get(2);
        File file = new File(context.getCacheDir(), movie.name);
        assertTrue(camera.getSession().downloadObject(movie.handle, movie.data.length, "", file.getPath(), null));
        assertArrayEquals(movie.data, Files.readAllBytes(file.toPath()));

        // the camera's response code to a value it does not offer fails the set
        assertFalse(camera.getDeviceState().setPropertyLong(0xD103, 79));
        // 72 is the value the property had before the refused set.
        assertEquals(72, stub.property(0xD103));
    }

    @Test
    public void releasedDeviceIsClosed() {
        Context context = RuntimeEnvironment.getApplication();
        UsbCameraShadows.attach(context, new CameraStub());
        camera = PtpDeviceDetector.getInstance().findDevice(context, 0, 1, false, new boolean[1]);
        assertTrue(camera.connect(context, new Intent(), false, false));
        assertTrue(camera.initDevice(context, null, null, null, null, null, null, null));
        assertTrue(camera.releaseDevice());
        assertFalse(camera.isOpen());
        // Once the device is released, commands return -2 instead of reaching the closed
        // connection.
        assertEquals(-2, camera.sendSimpleCommand(0x911D));
    }
}
