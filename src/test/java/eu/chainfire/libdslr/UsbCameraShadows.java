package eu.chainfire.libdslr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import camerastub.CameraStub;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Test glue: the camera stand-in's USB pipes behind Robolectric's USB shadows. ShadowUsbManager
 * lists the device, grants permission and opens it. Robolectric's own UsbDeviceConnection shadow
 * writes every bulk transfer, IN ones too, to its outgoing stream, and its requestWait returns
 * only the last initialised UsbRequest, so these shadows route bulk IN / OUT and queued requests
 * (completed in queue order) to the stand-in. Use with @Config(shadows = {
 * UsbCameraShadows.Connection.class, UsbCameraShadows.Request.class, UsbCameraShadows.Device.class }).
 */
public final class UsbCameraShadows {
    static CameraStub camera;

    /** Plugs the camera in: a PTP interface (class 6, bulk in/out of 512-byte packets, interrupt) with permission. */
    public static void attach(Context context, CameraStub stub) {
        camera = stub;
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbInterface ptp = new UsbInterface(0, 0, "PTP", 6, 1, 1);
        ptp.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0),
                new UsbEndpoint(0x83, 3, 8, 9) });
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new UsbInterface[] { ptp });
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04A9, 0x3215, 0, 0, 0, "Canon Inc.",
                stub.model, "1.00", new UsbConfiguration[] { config }, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf((UsbManager)context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        final ArrayDeque<UsbRequest> completed = new ArrayDeque<>();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return endpoint.getDirection() == UsbConstants.USB_DIR_IN ? camera.usbRead(buffer, 0, length)
                    : camera.usbWrite(buffer, 0, length);
        }

        @Implementation
        protected UsbRequest requestWait() {
            return completed.poll();
        }
    }

    /** A queued read completes at once with the camera's next bytes, at the start of the buffer. */
    @Implements(UsbRequest.class)
    public static class Request {
        @RealObject UsbRequest real;
        private UsbDeviceConnection connection;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = connection;
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            if (camera.usbRead(buffer.array(), 0, length) < 0) return false;
            ((Connection)Shadow.extract(connection)).completed.add(real);
            return true;
        }

        @Implementation
        protected void close() {
            connection = null;
        }
    }

    /** The device id Android derives from the node name: bus * 1000 + device. */
    @Implements(UsbDevice.class)
    public static class Device {
        @Implementation
        protected static int native_get_device_id(String name) {
            String[] part = name.split("/");
            return Integer.parseInt(part[4]) * 1000 + Integer.parseInt(part[5]);
        }
    }
}
