/*
 * Finds PTP cameras over four transports and hands them out as DslrCamera objects, cached by
 * handle in a shared singleton. findDevice is the entry point. It holds Wi-Fi and multicast locks,
 * then tries the Android USB host API, the native USB library, a UDP broadcast search on port 1899
 * and an SSDP multicast search. Each pass is gated by a bit of match_flags and is skipped once a
 * camera has been chosen. USB devices become connections through createPtpDevice, which picks its
 * branch from the same two cached availability checks that findDevice rewrites between passes.
 * Network hits become PtpIpConnection objects, and getDevices, removeDevices and reset work on the
 * cache or the singleton.
 */
package eu.chainfire.libdslr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import eu.chainfire.libusb.UsbLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class will be handling the initial detection of PTP cameras. It will
 * either detect those on the regular Android USB host API, the native USB
 * host library, or via local protocol sockets.
 */
@SuppressLint("NewApi")
public class PtpDeviceDetector {
    /**
     * Name of a log file under /mnt/sdcard; null disables file logging and, through debug, all
     * unforced logging.
     */
    public static final String logFileName = null;

    /**
     * Fixed at class load: true only when logFileName is set. Every if (debug) log(...) call is
     * skipped otherwise, while logMessage with force still writes to logcat.
     */
    public static final boolean debug = logFileName != null;
    /**
     * Created on the first getInstance call and cleared by reset, after which the next call builds
     * a detector with an empty cache.
     */
    private static PtpDeviceDetector instance = null;

    /**
     * Switch for the native USB path, read by isNativeUsbAvailable only while its cache is null,
     * so a change takes effect after findDevice clears that cache.
     */
    public static Boolean nativeUsbEnabled = true;

    /**
     * Cached results of the two availability checks; null means not yet computed. findDevice
     * overwrites both between discovery passes, which steers the following checks and the branch
     * createPtpDevice takes.
     */
    private static Boolean nativeUsbCache = null;
    private static Boolean androidUsbCache = null;

    /**
     * Cameras found so far, stored under the value of getHandle(). The map persists across
     * findDevice calls, so a device found again is returned as the same object.
     */
    private HashMap<Integer, DslrCamera> devicesById;

    /**
     * Only getInstance builds instances. When file logging is on, the previous log file is deleted
     * so each detector starts a fresh log.
     */
    private PtpDeviceDetector() {
        devicesById = new HashMap<Integer, DslrCamera>();

        if (logFileName != null) {
            (new File("/mnt/sdcard/" + logFileName)).delete();
        }
    }

    /**
     * Attempt to create specific PTP device from raw UsbDevice object, looking
     * for appropriate interface and endpoints.
     *
     * @param usbDevice
     * @return DslrCamera, null on error
     */
    private DslrCamera createPtpDevice(Context context, Object usbDevice) {
        // The branch follows the availability checks rather than the object's type. The caller
        // must pass an android.hardware.usb.UsbDevice while Android USB reads as available and a
        // native library device otherwise, or the cast fails.
        if (isAndroidUsbAvailable(context)) {
            UsbDevice d = (UsbDevice)usbDevice;

            // Interfaces are scanned in order, and the first one of class 6 (the USB still-image
            // class) that has all three endpoints wins. A class 6 interface missing an endpoint is
            // passed over and the scan goes on.
            int iCount = d.getInterfaceCount();
            if (debug) log("- Interfaces: " + String.valueOf(iCount));
            for (int i = 0; i < iCount; i++) {
                UsbInterface ui = d.getInterface(i);
                if (debug) log("- Interface [" + String.valueOf(i) + "]");
                if (debug) log("--- Protocol/Class/Subclass: " + String.valueOf(ui.getInterfaceProtocol()) + "/" + String.valueOf(ui.getInterfaceClass()) + "/" + String.valueOf(ui.getInterfaceSubclass()));
                if (ui.getInterfaceClass() == 6) {
                    if (debug) log("----- PTP interface found !");
                    UsbEndpoint iEpIn = null;
                    UsbEndpoint iEpOut = null;
                    UsbEndpoint iEpEvent = null;
                    int epCount = ui.getEndpointCount();
                    if (debug) log("--- Endpoints: " + String.valueOf(epCount));
                    // Each bulk IN, bulk OUT and interrupt endpoint overwrites the earlier one of
                    // its kind, so the last of each in endpoint order is kept. An interrupt
                    // endpoint is taken whatever its direction, and control and isochronous
                    // endpoints are ignored.
                    for (int e = 0; e < epCount; e++) {
                        UsbEndpoint ep = ui.getEndpoint(e);
                        if (debug) log("--- Endpoint [" + String.valueOf(e) + "]");
                        if (debug) log("----- Direction: " + String.valueOf(ep.getDirection()));
                        if (debug) log("----- Type: " + String.valueOf(ep.getType()));
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (ep.getDirection() == UsbConstants.USB_DIR_IN) iEpIn = ep; else
                            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) iEpOut = ep; else continue;
                        }
                        else
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) iEpEvent = ep; else continue;
                    }

                    // Returned as soon as all three endpoints exist. The device id is passed as
                    // the second constructor argument, and findDevice looks the cache up by that
                    // id.
                    if ((iEpIn != null) && (iEpOut != null) && (iEpEvent != null)) {
                        if (debug) log("PTP device found: " + d.getDeviceName() + "::" + String.valueOf(ui.getId()));

                        return new PtpUsbConnection(
                                d,
                                d.getDeviceId(),
                                ui,
                                iEpIn,
                                iEpOut,
                                iEpEvent
                                );
                    }
                }
            }
        }
        else
        if (isNativeUsbAvailable(context)) {
            // Same selection as the Android branch, done with the native library's accessors; the
            // literals 2, 128, 0 and 3 are compared as labelled by the inline comments.
            eu.chainfire.libusb.UsbDevice d = (eu.chainfire.libusb.UsbDevice)usbDevice;

            int iCount = d.h();
            if (debug) log("- Interfaces: " + String.valueOf(iCount));
            for (int i = 0; i < iCount; i++) {
                eu.chainfire.libusb.UsbInterface ui = d.a(i);
                if (debug) log("- Interface [" + String.valueOf(i) + "]");
                if (debug) log("--- Protocol/Class/Subclass: " + String.valueOf(ui.d()) + "/" + String.valueOf(ui.b()) + "/" + String.valueOf(ui.c()));
                if (ui.b() == 6) {
                    if (debug) log("----- PTP interface found !");
                    eu.chainfire.libusb.UsbEndpoint iEpIn = null;
                    eu.chainfire.libusb.UsbEndpoint iEpOut = null;
                    eu.chainfire.libusb.UsbEndpoint iEpEvent = null;
                    int epCount = ui.e();
                    if (debug) log("--- Endpoints: " + String.valueOf(epCount));
                    for (int e = 0; e < epCount; e++) {
                        eu.chainfire.libusb.UsbEndpoint ep = ui.a(e);
                        if (debug) log("--- Endpoint [" + String.valueOf(e) + "]");
                        if (debug) log("----- Direction: " + String.valueOf(ep.b()));
                        if (debug) log("----- Type: " + String.valueOf(ep.d()));
                        if (ep.d() == 2 /* bulk */) {
                            if (ep.b() == 128 /* in */) iEpIn = ep; else
                            if (ep.b() == 0 /* out */) iEpOut = ep; else continue;
                        }
                        else
                        if (ep.d() == 3 /* interrupt */) iEpEvent = ep; else continue;
                    }

                    if ((iEpIn != null) && (iEpOut != null) && (iEpEvent != null)) {
                        if (debug) log("PTP device found: " + d.a() + "::" + String.valueOf(ui.a()));

                        return new PtpUsbConnection(
                                d,
                                d.b(),
                                ui,
                                iEpIn,
                                iEpOut,
                                iEpEvent
                                );
                    }

                }
            }
        }

        // unable to use, or unable to detect as PTP device, no interface with correct values
        return null;
    }

    /**
     * The stack trace always goes to standard error; the one-line summary is logged only in debug
     * mode.
     */
    public static void logException(Exception e) {
        if (debug) log("EXCEPTION [" + e.getClass().getName() + "]: " + e.getMessage());
        e.printStackTrace();
    }

    public static void log(String text) {
        logMessage(text, false);
    }

    /**
     * Timestamps come from elapsedRealtime, time since boot, split by repeated division. For
     * example, 3723456 ms gives millis 456, then 3723 s gives seconds 3, then 62 min gives minutes
     * 2, leaving 1 hour, printed as [01:02:03.456]. Hours are not wrapped at 24.
     */
    public static void logMessage(String text, boolean force) {
        if (debug || force) {
            long ms = SystemClock.elapsedRealtime();
            long millis = ((ms % 1000));
            long seconds = (ms /= 1000) % 60;
            long minutes = (ms /= 60) % 60;
            ms /= 60;

            if (logFileName != null) {
                try {
                    FileOutputStream fos = new FileOutputStream("/mnt/sdcard/" + logFileName, true);
                    // The file is opened in append mode and closed for each message, and any write
                    // error is swallowed so logging never throws. A space separates stamp and text
                    // unless the text itself starts with a bracket.
                    fos.write(String.format("[%02d:%02d:%02d.%03d]%s%s\r\n", ms, minutes, seconds, millis, (text.startsWith("["))?"":" ", text).getBytes("US-ASCII"));
                    fos.close();
                } catch (Exception e) {
                }
            }
            // Logcat receives the same formatted line, trailing CRLF included, whether or not a
            // log file is set.
            Log.d("libdslr", String.format("[%02d:%02d:%02d.%03d]%s%s\r\n", ms, minutes, seconds, millis, (text.startsWith("["))?"":" ", text));
        }
    }

    /**
     * Native USB is offered only as a fallback. The result is false when disabled or when the
     * Android API is usable; otherwise the native loader call must succeed, an su binary must
     * exist and /dev/bus/usb must exist, checked left to right with short-circuiting. The answer
     * stays cached until findDevice clears it.
     */
    public static boolean isNativeUsbAvailable(Context context) {
        if (nativeUsbCache == null) {
            if (!nativeUsbEnabled || isAndroidUsbAvailable(context)) {
                nativeUsbCache = false;
            } else {
                nativeUsbCache = UsbLoader.a() && isRooted() && hasUsbBusDir();
            }
        }
        return nativeUsbCache;
    }

    /**
     * True only if the package manager reports the USB host feature and all eight
     * android.hardware.usb classes load. If the package manager cannot be obtained, the feature
     * check is skipped and the class checks alone decide.
     */
    public static boolean isAndroidUsbAvailable(Context context) {
        if (androidUsbCache == null) {
            PackageManager pm = null;
            try {
                pm = context.getPackageManager();
            } catch (Exception e) {
            }
            // The leading false only lets every condition sit on its own || line; it does not
            // change the result.
            if (false
                || (pm != null && !pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST))
                || !classExists("android.hardware.usb.UsbAccessory")
                || !classExists("android.hardware.usb.UsbConstants")
                || !classExists("android.hardware.usb.UsbDevice")
                || !classExists("android.hardware.usb.UsbDeviceConnection")
                || !classExists("android.hardware.usb.UsbEndpoint")
                || !classExists("android.hardware.usb.UsbInterface")
                || !classExists("android.hardware.usb.UsbManager")
                || !classExists("android.hardware.usb.UsbRequest")
            ) {
                androidUsbCache = false;
            } else {
                androidUsbCache = true;
            }
        }
        return androidUsbCache;
    }

    /**
     * Loads the class by name; an exception means not found and is logged with its stack trace in
     * debug mode.
     */
    private static boolean classExists(String classDescription) {
        boolean result = false;
        try {
            Class.forName(classDescription);
            if (debug) log("Class found: " + classDescription);
            result = true;
        } catch (Exception e) {
            if (debug) {
                log("Class not found: " + classDescription);
                PtpDeviceDetector.logException(e);
            }
        }
        return result;
    }

    /**
     * Lazy singleton without locking; the constructor runs on the first call.
     */
    public static PtpDeviceDetector getInstance() {
        if (instance == null) instance = new PtpDeviceDetector();
        return instance;
    }

    /**
     * Android is checked first, so native USB is consulted only when the Android API is unusable.
     * With cached answers, both checks are cheap after the first call.
     */
    public static boolean isUsbAvailable(Context context) {
        return isAndroidUsbAvailable(context) || isNativeUsbAvailable(context);
    }

    /**
     * Root is detected only by the presence of an su binary in one of three fixed paths; an
     * exception while probing counts as not rooted.
     */
    public static boolean isRooted() {
        boolean result = false;
        try {
            result =
                new File("/sbin/su").exists()       ||
                new File("/system/bin/su").exists() ||
                new File("/system/xbin/su").exists();
        } catch (Exception e) {
            // root not detected
        }
        return result;
    }

    /**
     * Native USB access needs the device nodes under this directory; an exception while probing
     * counts as absent.
     */
    public static boolean hasUsbBusDir() {
        boolean result = false;
        try {
            result = new File("/dev/bus/usb").exists();
        } catch (Exception e) {
            // directory not detected
        }
        return result;
    }

    /**
     * Runs the enabled discovery passes in order and returns the first camera whose handle equals
     * handle, any camera when handle is 0, or null. match_flags bits select the passes: 1 Android
     * USB, 2 native USB, 4 UDP broadcast, 8 SSDP; for example, 5 tries Android USB and then the
     * broadcast. isConnecting only changes which registry connection phone cameras use.
     * requiresRegistration[0] is set to true when an SSDP camera reports a different target id.
     * The method is synchronized, so concurrent calls do not interleave on the cache or the cache
     * flags.
     */
    @SuppressLint("ServiceCast")
    public synchronized DslrCamera findDevice(Context context, int handle, int match_flags, boolean isConnecting, boolean[] requiresRegistration) {
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // High-performance mode needs API 12, and older releases fall back to a full lock. The
        // multicast lock lets the Wi-Fi driver pass broadcast and multicast replies to the sockets
        // below. Both locks are released in the finally block, including on early returns.
        WifiManager.WifiLock wl = wm.createWifiLock((android.os.Build.VERSION.SDK_INT >= 12) ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL, "DSLR Controller Wi-Fi Lock");
        WifiManager.MulticastLock ml = wm.createMulticastLock("DSLR Controller Wi-Fi Multicast Lock");
        wl.acquire();
        ml.acquire();
        try {
            DslrCamera result = null;

            // 1 = Android USB host API, 2 = native USB host library
            if ((match_flags & 3) != 0) {
                if (isUsbAvailable(context)) {
                    if (((match_flags & 1) != 0) && isAndroidUsbAvailable(context)) {
                        if (debug) log("Using Android USB host API");
                        UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
                        if (manager == null) {
                            if (debug) log("PTP device not found (UsbManager == null ?!)");
                        } else {
                            HashMap<String, UsbDevice> connectedUsb = manager.getDeviceList();
                            if (connectedUsb != null) {
                                ArrayList<String> deviceNames = new ArrayList<String>();
                                boolean done = false;
                                // The device map is copied key by key first. If it changes while
                                // being iterated, the copy restarts until one full pass succeeds,
                                // and later lookups by name tolerate devices that have since
                                // disappeared.
                                while (!done) {
                                    try {
                                        deviceNames.clear();
                                        for (String key: connectedUsb.keySet()) deviceNames.add(key);
                                        done = true;
                                    } catch(ConcurrentModificationException e) {
                                        // try again
                                    }
                                }
                                for (String deviceName : deviceNames) {
                                    UsbDevice usbDevice = connectedUsb.get(deviceName);

                                    // From API 21 the device node is not checked; before that, a
                                    // device whose /dev path no longer exists is skipped.
                                    boolean skipExistsCheck = (Build.VERSION.SDK_INT >= 21);
                                    if (!skipExistsCheck) {
                                        skipExistsCheck = (new File(usbDevice.getDeviceName())).exists();
                                    }

                                    if ((usbDevice != null) && (debug)) log("Device: [unchecked] [" + usbDevice.getDeviceName() + "]");
                                    if ((usbDevice != null) && skipExistsCheck) {
                                        if (debug) log("Device: " + deviceName + " [" + usbDevice.getVendorId() + "::" + usbDevice.getProductId() + "::" + usbDevice.getDeviceId() + "]");

                                        // Permission is only logged here; missing permission does
                                        // not exclude a device.
                                        if (manager.hasPermission(usbDevice)) {
                                            if (debug) log("- Permission: Yes");
                                        } else {
                                            if (debug) log("- Permission: No");
                                        }
                                        if (debug) log("- Name: " + usbDevice.getDeviceName());
                                        if (debug) log("- Protocol/Class/Subclass: " + String.valueOf(usbDevice.getDeviceProtocol()) + "/" + String.valueOf(usbDevice.getDeviceClass()) + "/" + String.valueOf(usbDevice.getDeviceSubclass()));

                                        // The cache is looked up by USB device id, while entries
                                        // are stored under getHandle(). An existing entry is
                                        // therefore reused only when the two agree; otherwise a
                                        // new connection is built.
                                        DslrCamera camera = devicesById.get(new Integer(usbDevice.getDeviceId()));
                                        if (camera == null) {
                                            camera = createPtpDevice(context, usbDevice);
                                            if (camera != null) {
                                                devicesById.put(new Integer(camera.getHandle()), camera);
                                            }
                                        }
                                        if (camera != null) {
                                            if (debug) log("PTP device found (Android USB host API)");
                                            // Every PTP device seen is cached, but only the first
                                            // match is returned. The scan continues so the
                                            // remaining devices are registered too.
                                            if ((result == null) && ((handle == camera.getHandle()) || (handle == 0))) result = camera;
                                        }
                                    } else {
                                        if ((usbDevice != null) && (debug)) log("Device: [unchecked] [" + usbDevice.getDeviceName() + "] doesn't exist");
                                    }
                                }
                            }
                        }
                    }

                    if (result != null) return result;

                    // After a fruitless Android pass, the Android path is marked unusable and the
                    // native answer is recomputed. This lets isNativeUsbAvailable report true and
                    // makes createPtpDevice take its native branch for the devices listed below.
                    androidUsbCache = false;
                    PtpDeviceDetector.nativeUsbCache = null;

                    // The native pass runs only with bit 2 set and when the native checks pass; a
                    // 250 ms pause precedes reading its device list.
                    if (((match_flags & 2) != 0) && isNativeUsbAvailable(context)) {
                        if (debug) log("Using native code USB host library");
                        eu.chainfire.libusb.UsbManager manager = eu.chainfire.libusb.UsbManager.a(context);
                        if (manager == null) {
                            if (debug) log("PTP device not found (UsbManager == null ?!)");
                        } else {
                            try { Thread.sleep(250); } catch (Exception e) { }
                            HashMap<String, eu.chainfire.libusb.UsbDevice> connectedUsb = manager.a();
                            if (connectedUsb != null) {
                                ArrayList<String> deviceNames = new ArrayList<String>();
                                boolean done = false;
                                while (!done) {
                                    try {
                                        deviceNames.clear();
                                        for (String key: connectedUsb.keySet()) deviceNames.add(key);
                                        done = true;
                                    } catch(ConcurrentModificationException e) {
                                        // try again
                                    }
                                }
                                for (String deviceName : deviceNames) {
                                    eu.chainfire.libusb.UsbDevice usbDevice = connectedUsb.get(deviceName);
                                    // Unlike the Android pass, the device path is always checked
                                    // for existence here, whatever the API level.
                                    if ((usbDevice != null) && (new File(usbDevice.a())).exists()) {
                                        if (debug) log("Device: " + deviceName + " [" + usbDevice.c() + "::" + usbDevice.d() + "::" + usbDevice.b() + "]");

                                        if (manager.b(usbDevice)) {
                                            if (debug) log("- Permission: Yes");
                                        } else {
                                            if (debug) log("- Permission: No");
                                        }
                                        if (debug) log("- Name: " + usbDevice.a());
                                        if (debug) log("- Protocol/Class/Subclass: " + String.valueOf(usbDevice.g()) + "/" + String.valueOf(usbDevice.e()) + "/" + String.valueOf(usbDevice.f()));

                                        // Same caching and first-match rules as the Android pass.
                                        DslrCamera camera = devicesById.get(new Integer(usbDevice.b()));
                                        if (camera == null) {
                                            camera = createPtpDevice(context, usbDevice);
                                            if (camera != null) {
                                                devicesById.put(new Integer(camera.getHandle()), camera);
                                            }
                                        }
                                        if (camera != null) {
                                            if (debug) log("PTP device found (Native code USB host library)");
                                            if ((result == null) && ((handle == camera.getHandle()) || (handle == 0))) result = camera;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // With no USB match, both caches are cleared so the next availability check re-detects
            // USB from scratch.
            if (result != null) return result;

            androidUsbCache = null;
            PtpDeviceDetector.nativeUsbCache = null;

            if (((match_flags & 4) != 0) && (result == null)) {
                // Broadcast discovery on port 1899
                try {
                    // The search message is a CRLF-separated text block ending in an empty line,
                    // and replies are parsed in the same layout.
                    byte[] sendBuffer = "DSLRCONTROLLER/1.0\r\nSTATUS:SEARCH\r\n\r\n".getBytes("US-ASCII");
                    byte[] recvBuffer = new byte[512];
                    String broadcastAddress = PtpIpServer.getBroadcastAddress((WifiManager)context.getSystemService(Context.WIFI_SERVICE));
                    log("BROADCAST: " + broadcastAddress);
                    // Bound to port 1899 so replies sent to that port arrive here. If the port is
                    // in use, the constructor throws and the outer catch skips the whole pass.
                    DatagramSocket dgram = new DatagramSocket(1899);
                    try {
                        dgram.setBroadcast(true);
                        // Each receive waits at most 5 seconds, and a timeout is an IOException
                        // that ends the loop. The pass therefore lasts until no packet arrives for
                        // 5 seconds or a camera is chosen.
                        dgram.setSoTimeout(5000);
                        try {
                            // A failed send is ignored, and listening goes ahead anyway.
                            dgram.send(new DatagramPacket(sendBuffer, sendBuffer.length, InetAddress.getByName(broadcastAddress), 1899));
                        } catch (Exception e) { if (debug) e.printStackTrace(); }

                        if (debug) log("BROADCAST: Sent search packet");

                        DatagramPacket packet = new DatagramPacket(recvBuffer, recvBuffer.length);
                        while (true) {
                            try {
                                log("BROADCAST: Receive ...");
                                // Resetting the data restores the full buffer length, which
                                // receive otherwise shrinks to the size of the last packet.
                                packet.setData(recvBuffer);
                                dgram.receive(packet);
                                if (debug) log("BROADCAST: Packet received (" + packet.getLength() + ")");
                                String data = new String(packet.getData(), 0, packet.getLength(), "US-ASCII");
                                if (debug) log(data);

                                String strProto = null;
                                String strStatus = null;
                                String strHost = null;
                                String strMfr = null;
                                String strModel = null;
                                // Only complete CRLF-terminated lines are examined, and the first
                                // line of each kind wins; trailing text without CRLF is ignored.
                                while ((data != null) && (data.contains("\r\n"))) {
                                    String line = data.substring(0, data.indexOf("\r\n"));
                                    if ((strProto == null) && (line.contains("DSLRCONTROLLER/"))) strProto = line;
                                    if ((strStatus == null) && (line.startsWith("STATUS:"))) strStatus = line;
                                    if ((strHost == null) && (line.startsWith("HOST:"))) strHost = line;
                                    if ((strMfr == null) && (line.startsWith("MANUFACTURER:"))) strMfr = line;
                                    if ((strModel == null) && (line.startsWith("MODEL:"))) strModel = line;
                                    data = data.substring(data.indexOf("\r\n") + 2);
                                }

                                // A reply counts only with a protocol line, a STATUS containing
                                // HELLO and a HOST line, so a message saying STATUS:SEARCH, like
                                // the search itself, fails this test. For HOST: cam the host
                                // becomes cam, and a missing manufacturer or model defaults to
                                // Unknown.
                                if ((strProto != null) &&
                                    (strStatus != null) && (strStatus.contains("HELLO")) &&
                                    (strHost != null)
                                ) {
                                    String host = strHost.substring("HOST:".length()).trim();
                                    String vendor = (strMfr == null) ? "Unknown" : strMfr.substring("MANUFACTURER:".length()).trim();
                                    String product = (strModel == null) ? "Unknown" : strModel.substring("MODEL:".length()).trim();
                                    if (debug) log("BROADCAST: Device found @ " + host + " [" + vendor + ":" + product + "]");

                                    // All IP cameras share this single fixed key. Once one is
                                    // cached, every later IP hit returns that same object,
                                    // whatever host it reported.
                                    DslrCamera camera = devicesById.get(new Integer(302781188));
                                    if (camera == null) {
                                        camera = new PtpIpConnection(
                                                context,
                                                302781188,
                                                host,
                                                ConnectionType.WIFI_SELF,
                                                ConnectionRegistry.getConnection(context, ConnectionType.WIFI_SELF)
                                        );
                                        if (camera != null) devicesById.put(camera.getHandle(), camera);
                                    }
                                    if (camera != null) {
                                        if (debug) log("PTP device found (IP)");
                                        // The broadcast loop stops at the first match, and replies
                                        // not matching handle keep it listening.
                                        if ((result == null) && ((handle == camera.getHandle()) || (handle == 0))) {
                                            result = camera;
                                            break;
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                // Also reached on the normal 5-second timeout, which ends the
                                // pass.
                                log("- " + e.getClass().getName() + ": " + e.getMessage());
                                break;
                            }
                        }
                    } finally {
                        dgram.close();
                    }
                } catch (Exception e) {
                    if (debug) e.printStackTrace();
                }
            }

            if (result != null) return result;

            // Cleared again so a later call re-detects USB availability.
            androidUsbCache = null;
            PtpDeviceDetector.nativeUsbCache = null;

            if (((match_flags & 8) != 0) && (result == null)) {
                // SSDP discovery: Canon WFT and smartphone service cameras
                try {
                    // Two SSDP M-SEARCH requests, one per camera service type, each with MX 1 so
                    // devices answer within about a second.
                    byte[] dataWftOs = "M-SEARCH * HTTP/1.1\r\nHost:239.255.255.250:1900\r\nST:urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1\r\nMan:\"ssdp:discover\"\r\nMX:1\r\n\r\n".getBytes("US-ASCII");
                    byte[] dataPhonenOs = "M-SEARCH * HTTP/1.1\r\nHost:239.255.255.250:1900\r\nST:urn:schemas-canon-com:service:ICPO-SmartPhoneEOSSystemService:1\r\nMan:\"ssdp:discover\"\r\nMX:1\r\n\r\n".getBytes("US-ASCII");
                    byte[] buf = new byte[512];
                    // Bound to the SSDP port 1900. When a Wi-Fi interface is found, multicast goes
                    // out through it instead of the default choice.
                    MulticastSocket mcast = new MulticastSocket(1900);
                    try {
                        mcast.setBroadcast(true);
                        NetworkInterface wifi = PtpIpServer.findNetworkInterface();
                        if (wifi != null) {
                            mcast.setNetworkInterface(wifi);
                        }
                        mcast.setSoTimeout(5000);
                        mcast.send(new DatagramPacket(dataWftOs, dataWftOs.length, InetAddress.getByName(PtpIpServer.ssdpAddress), 1900));
                        mcast.send(new DatagramPacket(dataPhonenOs, dataPhonenOs.length, InetAddress.getByName(PtpIpServer.ssdpAddress), 1900));

                        if (debug) log("SSDP: Sent search packet");

                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        while (true) {
                            try {
                                packet.setData(buf);
                                mcast.receive(packet);
                            } catch (IOException e) {
                                break;
                            }
                            if (debug) log("SSDP: Packet received");
                            String data = new String(packet.getData(), 0, packet.getLength(), "US-ASCII");

                            String strStatus = null;
                            String strLocation = null;
                            String strST = null;
                            // Header names are matched case-sensitively with exactly one space
                            // after the colon, so Location or ST spelled any other way is not
                            // picked up.
                            while (data.contains("\r\n")) {
                                String line = data.substring(0, data.indexOf("\r\n"));
                                if (debug) log(line);
                                if ((strStatus == null) && (line.startsWith("HTTP/1."))) strStatus = line;
                                if ((strLocation == null) && (line.startsWith("Location: "))) strLocation = line;
                                if ((strST == null) && (line.startsWith("ST: "))) strST = line;
                                data = data.substring(data.indexOf("\r\n") + 2);
                            }

                            // A response is used only when it has a 200 status, a location and one
                            // of the two service types; the service type then decides between
                            // phone and WFT handling.
                            if ((strStatus != null) && (strStatus.contains("200 OK")) &&
                                (strLocation != null) &&
                                (strST != null) && ((strST.contains("urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1"))||(strST.contains("urn:schemas-canon-com:service:ICPO-SmartPhoneEOSSystemService:1")))
                            ) {
                                if (debug) log("SSDP: Device found: [" + strLocation + "]");

                                boolean isPhoneCamera = strST.contains("ICPO-SmartPhone");
                                Uri uri = Uri.parse(strLocation.substring("Location:".length()).trim());
                                int port = uri.getPort();
                                if ((port == -1) && uri.getScheme().equals("http")) port = 80;
                                if ((port == -1) && uri.getScheme().equals("https")) port = 443;
                                // The device description is fetched over a plain socket with a
                                // 2500 ms connect timeout.
                                Socket socket = PtpSocketConnector.connectByHost(uri.getHost(), port, 2500);
                                try {
                                    if (socket.isConnected()) {
                                        if (debug) log("SSDP: DeviceDesc connection");
                                        socket.getOutputStream().write(("GET " + uri.getPath() + " HTTP/1.1\r\nUser-Agent: " + "wsCDeviceDetector" + "\r\nHost: " + uri.getHost() + ":" + String.valueOf(port) + "\r\nCache-Control: no-cache\r\n\r\n").getBytes("UTF-8"));
                                        byte[] chunk = new byte[1024 * 16];
                                        int chunkSize = 0;
                                        String responseData = null;
                                        InputStream stream = socket.getInputStream();
                                        // Reads until end of stream, doubling the buffer whenever
                                        // it fills, for example from 16384 to 32768 bytes. The
                                        // whole response, headers included, ends up in
                                        // responseData.
                                        while (true) {
                                            int read = stream.read(chunk, chunkSize, chunk.length - chunkSize);
                                            if (read <= -1) {
                                                responseData = new String(chunk, 0, chunkSize, "UTF-8");
                                                break;
                                            }
                                            chunkSize += read;
                                            if (chunkSize == chunk.length) chunk = Arrays.copyOf(chunk, chunk.length * 2);
                                        }
                                        if (debug) log(responseData);

                                        // The model name is used only for logging, but its absence
                                        // or an unclosed tag skips the device entirely.
                                        if (responseData.contains("<modelName>")) {
                                            String tagData = responseData.substring(responseData.indexOf("<modelName>") + "<modelName>".length());
                                            if (tagData.contains("</modelName>")) {
                                                String cameraModel = tagData.substring(0, tagData.indexOf("</modelName>"));
                                                if (debug) log("Model: [" + cameraModel + "]");

                                                // focus on the correct camera if multiple are available
                                                boolean correctDevice = true;
                                                ConnectionType cType = isPhoneCamera ? ConnectionType.WIFI_SMARTPHONE : ConnectionType.WIFI_WFT;
                                                // Phone cameras look up the registry with no
                                                // connection type while connecting; in every other
                                                // case the camera's own type is used.
                                                Connection c = ConnectionRegistry.getConnection(context, isPhoneCamera ? (isConnecting ? null : cType) : cType);
                                                // When the description carries a target id, the
                                                // camera is accepted only if its last 18 characters
                                                // match those of the stored connection's UUID,
                                                // ignoring case, or equal the literal accepted
                                                // below. For a 36-character id, substring(18) starts
                                                // at the dash before the fourth group. No target id,
                                                // or one of another length, leaves the device
                                                // accepted.
                                                if (responseData.contains("<ns:X_targetId")) {
                                                    tagData = responseData.substring(responseData.indexOf("<ns:X_targetId") + "<ns:X_targetId".length());
                                                    if (tagData.contains("<")) {
                                                        tagData = tagData.substring(0, tagData.indexOf("<"));
                                                        if (tagData.contains(">uuid:")) {
                                                            tagData = tagData.substring(tagData.indexOf(">uuid:") + ">uuid:".length());
                                                            if (tagData.length() == 36) {
                                                                String prevUuid = tagData.substring(18).toUpperCase(Locale.ENGLISH);
                                                                String newUuid = c.getUuid().substring(18).toUpperCase(Locale.ENGLISH);
                                                                log("Expected UUID: [" + tagData + "][" + prevUuid + "][" + newUuid + "]");
                                                                correctDevice = false;
                                                                if (prevUuid.equals("-0001-FFFFFFFFFFFF")) correctDevice = true;
                                                                if (prevUuid.equals(newUuid)) correctDevice = true;
                                                            }
                                                        }
                                                    }
                                                }
                                                if (correctDevice) {
                                                    // Shares the fixed IP key with the broadcast pass,
                                                    // so the first IP camera cached decides what later
                                                    // hits return.
                                                    DslrCamera camera = devicesById.get(new Integer(302781188));
                                                    if (camera == null) {
                                                        camera = new PtpIpConnection(
                                                                context,
                                                                302781188,
                                                                uri.getHost(),
                                                                cType,
                                                                c
                                                        );
                                                        if (camera != null) devicesById.put(camera.getHandle(), camera);
                                                    }
                                                    if (camera != null) {
                                                        if (debug) log("PTP device found (IP)");
                                                        if ((result == null) && ((handle == camera.getHandle()) || (handle == 0))) result = camera;
                                                        // A match ends the socket work, and the check after
                                                        // the finally block then breaks the receive loop.
                                                        if (result != null) break;
                                                    }
                                                } else {
                                                    // The camera is not selected; the flag tells the
                                                    // caller this camera expects a different
                                                    // registration, and listening continues.
                                                    requiresRegistration[0] = true;
                                                }
                                            }
                                        }
                                    }
                                } finally {
                                    socket.close();
                                }
                            }
                            if (result != null) break;
                        }
                    } finally {
                        mcast.close();
                    }
                } catch (Exception e) {
                    // Any failure, including socket setup, only ends this pass; the method then
                    // returns whatever was found, possibly null.
                    if (debug) e.printStackTrace();
                }
            }

            if (result == null) {
                if (debug) log("PTP device not found");
            }

            return result;
        } finally {
            try { wl.release(); } catch (Exception e) {}
            try { ml.release(); } catch (Exception e) {}
        }
    }

    /**
     * Returns a fresh list, so callers can iterate without touching the cache; the cameras in it
     * are the same shared objects.
     */
    public ArrayList<DslrCamera> getDevices() {
        ArrayList<DslrCamera> result = new ArrayList<DslrCamera>();
        for (Map.Entry<Integer, DslrCamera> entry : devicesById.entrySet()) result.add(entry.getValue());
        return result;
    }

    /**
     * Handle 0 selects every cached camera. Each selected camera has connect() called and is
     * dropped only when that returns false. Handles are collected first because removing entries
     * during keySet iteration would throw ConcurrentModificationException.
     */
    public void removeDevices(int handle) {
        ArrayList<Integer> deletedHandles = new ArrayList<Integer>();
        DslrCamera camera;
        for (Integer handleKey: devicesById.keySet()) {
            if ((handleKey == handle) || (handle == 0)) {
                camera = devicesById.get(handleKey);
                if (!camera.connect()) deletedHandles.add(new Integer(handleKey));
            }
        }
        for (Integer deletedHandle : deletedHandles) {
            devicesById.remove(deletedHandle);
        }
    }

    /**
     * Drops only the singleton reference. Existing holders keep the old detector and its cache,
     * while the next getInstance builds an empty one.
     */
    public void reset() {
        instance = null;
    }

}
