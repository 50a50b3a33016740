/*
 * Makes a camera reachable over the network as a PTP/IP responder. A TCP listener on port 15740
 * takes one command connection and one event connection. Each poll() call either accepts a pending
 * connection or reads one operation request, passes it to the camera or answers it locally, and
 * writes the data and response packets through a RingBufferOutputStream. Presence is announced by
 * a UDP hello/goodbye text protocol on port 1899 and, when the options enable it, by SSDP NOTIFY
 * messages on port 1900 with an HTTP listener on a free port; each of these runs on its own
 * thread, started by start() and joined by stop(). While the command connection is idle, a
 * background worker prefetches LiveView frames into a shared 1 MiB buffer, and the next frame
 * request is served from it. The expected call order is the constructor, start(), repeated poll()
 * calls from a single loop, then stop().
 */
package eu.chainfire.libdslr;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;

/**
 * Presents the connected camera as a PTP/IP server on port 15740, announced over SSDP and over a
 * UDP broadcast protocol on port 1899.
 */
public class PtpIpServer {
    /**
     * Discovery setting: the fallback broadcast address (port 1899) and the SSDP address (port
     * 1900). The defaults are the code's; runs and tests set both to 127.0.0.1. A changed
     * broadcast address replaces the interfaces' own, and a loopback one is also our own address.
     */
    public static volatile String broadcastAddress = "255.255.255.255";
    public static volatile String ssdpAddress = "239.255.255.250";

    private final boolean reservedA = false;
    private final boolean reservedB = false;

    /**
     * Cleared in the constructor unless options bit 0 is set. Besides gating the SSDP NOTIFY
     * messages, it decides whether ops 0x902f, 0x913f, 0x1001 and the first 0x9116 of a session
     * are answered or rewritten here instead of going straight to the camera.
     */
    volatile boolean ssdpEnabled = true;
    /**
     * Cleared in the constructor unless options bit 1 is set; start() launches the HTTP and SSDP
     * threads only when it is true.
     */
    private volatile boolean serverEnabled = true;
    /**
     * Must be true, together with liveViewActive, for serviceConnections to start background
     * LiveView fetches while it waits for the next command.
     */
    private volatile boolean liveViewEnabled = true;

    /** The worker fetching the next LiveView frame. */
    private volatile PipedStreamTask pendingWorker = null;

    /**
     * True if a pendingWorker has been started and its result is used to answer the next LiveView
     * request.
     */
    private volatile boolean awaitingResult = false;

    /** Minimum delay between LiveView frames */
    private volatile long delayMs = 1000 / 30; // max 30 fps

    /** Last time a LiveView frame was requested. */
    private volatile long lastSyncTime = 0;

    /** The array for the LiveView image. */
    private volatile byte[] liveViewBuffer = new byte[1048576];

    /** Size (or negated error) of the last LiveView frame, 0 if none is pending. */
    volatile int liveViewFrameSize = 0;

    /**
     * Multicast socket bound to port 1900 while the SSDP service runs, and null when it is
     * stopped; the send methods check for null or closed before using it.
     */
    volatile MulticastSocket ssdpSocket = null;
    private volatile Thread ssdpThread = null;

    /** True while the SSDP thread is being stopped. */
    volatile boolean ssdpStopping = false;

    /**
     * UDP socket on port 1899 with broadcast enabled and a 1 s receive timeout; null while the
     * broadcast service is stopped.
     */
    volatile DatagramSocket broadSocket = null;
    private volatile Thread broadThread = null;

    /** True while the broadcast thread is being stopped. */
    volatile boolean broadStopping = false;

    /**
     * HTTP listener on a port the system chooses; it is closed and set to null before the HTTP
     * thread is joined.
     */
    volatile ServerSocket httpServerSocket = null;
    private volatile Thread httpThread = null;
    /**
     * Actual port of httpServerSocket, read right after binding to port 0.
     */
    volatile int httpPort = 0;

    /**
     * Listener on the PTP/IP port 15740; while it is null, poll() does nothing and returns false.
     */
    private ServerSocket ptpServerSocket = null;
    /**
     * Wall-clock millis of the last command packet. A value of 0 disables the 7500 ms idle
     * timeout, which otherwise closes both PTP/IP connections.
     */
    private volatile long lastActivityTime = 0;

    /**
     * Follows the last value written for property 0xd1b0 through op 0x9110: true for values of 2
     * or more.
     */
    private volatile boolean liveViewActive = false;

    /**
     * The command connection. It and its streams are set only after a type 1 init request has been
     * acknowledged, and they are cleared together on close or timeout.
     */
    private volatile Socket commandSocket = null;
    private InputStream commandIn = null;
    private OutputStream commandOut = null;
    /**
     * Wraps commandOut with the socket timeout; every data header, data block and response packet
     * sent to the initiator goes through it.
     */
    private RingBufferOutputStream commandChannel = null;

    /**
     * Event connection, set by a type 3 init request; its input is only drained and discarded.
     */
    private Socket eventSocket = null;
    private InputStream eventIn = null;
    private OutputStream eventOut = null;

    /**
     * Created lazily by setWifiLocksHeld(true) and set back to null on release, so each acquire
     * after a release creates new locks.
     */
    private WifiManager.WifiLock wifiLock = null;
    private WifiManager.MulticastLock multicastLock = null;
    /**
     * Wi-Fi state listener, registered by start() and unregistered by stop().
     */
    private BroadcastReceiver wifiReceiver = null;

    /** GUID of the connected PTP/IP initiator. */
    volatile String sessionGuid = null;

    /**
     * Set once a 0x9116 answer has been rewritten with the extra properties. It is reset on each
     * new command connection, so only the first 0x9116 of a session is rewritten while SSDP is
     * enabled.
     */
    private volatile boolean mapSent = false;

    /**
     * Each runnable is given this server; a new Thread is wrapped around it each time its service
     * starts.
     */
    private Runnable broadRunnable = new BroadcastListener(this);
    private Runnable ssdpRunnable = new SsdpResponder(this);
    private Runnable httpRunnable = new UpnpHttpHandler(this);

    /**
     * Used to register the Wi-Fi receiver and passed to the camera in notifyStopped().
     */
    private final Context context;

    /** The connected camera, which carries out the commands. */
    final DslrCamera camera;

    /** Timeout for various communication operations */
    private final long timeout;

    /** The wifi manager we use. */
    final WifiManager wifiManager;

    /** The model name of the connected camera */
    final String modelName;

    /** The serial number from the camera's device info, or null. */
    private final String serialNumber;

    /** If true, report the camera as a Canon EOS 50D */
    private volatile boolean emulate50D;

    /** The UUID advertised by this server. */
    final String uuidString;

    /** Byte representation of the server GUID. */
    private final byte[] uuidBytes;

    /**
     * Public constructor, basic prep. After instantiating the class, call start().
     * 
     * @param context Context to get the wifi service from.
     * @param camera The camera we call on.
     * @param timeout The timeout for all socket reads/writes.
     * @param options Bit 0 enables SSDP, bit 1 enables the HTTP and SSDP servers.
     */
    public PtpIpServer(Context context, DslrCamera camera, long timeout, long options) {
        this.context = context;
        this.camera = camera;
        this.timeout = timeout;

        // The Wi-Fi manager supplies the local IP for the GUID fallback, the TDLS call on accept,
        // and the Wi-Fi and multicast locks.
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        // Model and serial are read once here from the camera session's device info, so that
        // device info must already be available when the server is built.
        modelName = camera.getSession().getDeviceInfo().model;
        this.serialNumber = camera.getSession().getDeviceInfo().serialNumber;

        // Bit 0 of options keeps SSDP on and bit 1 keeps the HTTP/SSDP servers on. Options 3 keeps
        // both. Options 1 keeps the local SSDP-mode answers but starts no HTTP or SSDP thread.
        // Options 0 keeps neither.
        this.ssdpEnabled = this.ssdpEnabled && ((options & 1L) == 1L);
        this.serverEnabled = this.serverEnabled && ((options & 2L) == 2L);

        boolean emulate = false;
        if (modelName != null)
        {
            // Each space-separated token ending in 'D' is tested: the digits before the D, parsed
            // in base 10, set emulate to whether the number is at least 100. So "EOS 600D" gives
            // 600 and true, while "EOS 5D" gives 5 and false. A later matching token overrides an
            // earlier one, and tokens such as "D" or "XD" fail to parse and are ignored.
            for (String part : modelName.split(" "))
            {
                if (part.endsWith("D"))
                {
                    try
                    {
                        int num = Integer.parseInt(part.substring(0, part.length() - 1), 10);
                        emulate = (num >= 100);
                        if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[PTPIPSERV] %dD --> emu:%d", num, (emulate ? 1 : 0)));
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
        }

        // Emulation applies only with SSDP on. A later init request whose node name starts with
        // "DSLRController" turns it off.
        this.emulate50D = emulate && this.ssdpEnabled;

        // use the serial number if it is valid hex, else the hex of the serial number or IP address text
        String _mac = null;
        // A serial made only of hex digits, in either case, is used as it stands after
        // uppercasing; for example "ab12" becomes "AB12".
        if (serialNumber != null)
        {
            boolean valid = true;
            _mac = serialNumber.toUpperCase(Locale.ENGLISH);
            for (int i = 0; i < _mac.length(); i++)
            {
                valid = valid && ("0123456789ABCDEF".contains("" + _mac.charAt(i)));
            }
            if (!valid) _mac = null;
        }

        if (_mac == null)
        {
            if (serialNumber != null)
            {
                _mac = serialNumber;
            }
            else
            {
                _mac = PtpIpServer.getLocalIpAddress(wifiManager);
            }

            String __mac = "";
            for (int i = 0; i < _mac.length(); i++)
            {
                __mac = String.format(Locale.ENGLISH, "%s%02x", __mac, (byte)_mac.charAt(i));
            }
            _mac = __mac.toUpperCase(Locale.ENGLISH);
        }

        // The hex string is left-padded with zeros or truncated to exactly 12 digits, for example
        // AB12 becomes 00000000AB12, so each pair parsed below is a pair of hex digits.
        for (int i = 0; _mac.length() < 12; i++) _mac = "0" + _mac;
        if (_mac.length() > 12) _mac = _mac.substring(0, 12);

        // The text UUID is 00000000-0000-0000-0001- followed by the 12 hex digits, for example
        // 00000000-0000-0000-0001-00000000AB12; it appears in the SSDP USN headers and in the
        // broadcast DEVICE line.
        this.uuidString = String.format(Locale.ENGLISH, "%08d-%04d-%04d-%04d-%s", 0, 0, 0, 1, _mac);

        // The 16-byte GUID sent in the init command ack has bytes 0 to 7 zero, 0x01 0x00 in bytes
        // 8 and 9, and the 12 hex digits as six bytes in 10 to 15. With 00000000AB12 the array
        // ends 00 00 00 00 AB 12.
        this.uuidBytes = new byte[16];
        for (int i = 0; i < 8 ; i++) this.uuidBytes[0 + i] = 0;
        for (int i = 0; i < 8 ; i++) this.uuidBytes[8 + i] = 0;

        this.uuidBytes[8] = 0x01;
        this.uuidBytes[9] = 0x00;

        this.uuidBytes[10] = (byte)Integer.parseInt(_mac.substring(0, 2), 16);
        this.uuidBytes[11] = (byte)Integer.parseInt(_mac.substring(2, 4), 16);
        this.uuidBytes[12] = (byte)Integer.parseInt(_mac.substring(4, 6), 16);
        this.uuidBytes[13] = (byte)Integer.parseInt(_mac.substring(6, 8), 16);
        this.uuidBytes[14] = (byte)Integer.parseInt(_mac.substring(8, 10), 16);
        this.uuidBytes[15] = (byte)Integer.parseInt(_mac.substring(10, 12), 16);

        // Debug only: logs both forms, the GUID as space-separated uppercase hex bytes.
        if (PtpDeviceDetector.debug)
        {
            PtpDeviceDetector.log("[PTPIPSERV] uuid[" + uuidString + "]");

            String guid = "";
            for (int i = 0; i < uuidBytes.length; i++)
            {
                guid = String.format("%s%02x ", guid, uuidBytes[i]);
            }

            PtpDeviceDetector.log("[PTPIPSERV] guid[" + guid.toUpperCase().trim() + "]");
        }
    }

    /**
     * Determines the local IPv4 address, from the Wi-Fi connection or else from a site-local
     * address on wlan0, eth0 or any other interface.
     * 
     * @param manager The WifiManager
     * @return The local IP address or "0.0.0.0" if unknown
     */
    public static String getLocalIpAddress(WifiManager manager) {
        String ip;
        // Returns before any Wi-Fi query, so runs and tests without Wi-Fi still get an address.
        if (broadcastAddress.startsWith("127.")) return broadcastAddress;

        int rawIp = manager.getConnectionInfo().getIpAddress();

        if (rawIp != 0) {
            ip = String.format(Locale.ENGLISH, "%d.%d.%d.%d", (rawIp & 0xff), (rawIp >> 8 & 0xff), (rawIp >> 16 & 0xff), (rawIp >> 24 & 0xff));
        } else {
            // The interface checks isUp, isLoopback and isPointToPoint need API 9; on older levels
            // the method falls straight through to 0.0.0.0.
            if (Build.VERSION.SDK_INT >= 9) {
                try {
                    // Makes three passes over all interfaces: the first accepts only wlan0, the
                    // second only eth0 and the last, with null, any name. A wlan0 address
                    // therefore wins over eth0, and eth0 over the rest; the first site-local IPv4
                    // address found is returned.
                    for (String i : new String[] { "wlan0", "eth0", null }) {
                        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                        while (en.hasMoreElements()) {
                            NetworkInterface intf = en.nextElement();
                            // A failing query on one interface skips only that interface.
                            try {
                                if (intf.isLoopback() || intf.isPointToPoint()) {
                                    continue;
                                }

                                if (!intf.isUp()) {
                                    continue;
                                }

                                if ((i != null) && !intf.getName().equals(i)) {
                                    continue;
                                }

                                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                                while (enumIpAddr.hasMoreElements()) {
                                    InetAddress inetAddress = enumIpAddr.nextElement();
                                    if (inetAddress.isSiteLocalAddress() && (inetAddress instanceof Inet4Address)) {
                                        return inetAddress.getHostAddress();
                                    }
                                }
                            } catch (Exception ee) {
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            // Reached when no site-local IPv4 address was found or listing the interfaces threw.
            ip = "0.0.0.0";
        }

        return ip;
    }

    /**
     * Finds the interface carrying a site-local IPv4 address, preferring wlan0, then eth0.
     * 
     * @return The interface, or null if none found
     */
    public static NetworkInterface findNetworkInterface() {
        // Same three-pass search as getLocalIpAddress, but it returns the interface;
        // startSsdpThread binds the multicast socket to it.
        try
        {
            if (Build.VERSION.SDK_INT >= 9) {
                for (String i : new String[] { "wlan0", "eth0", null }) {
                    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    while (en.hasMoreElements()) {
                        NetworkInterface intf = en.nextElement();
                        try {
                            if (intf.isLoopback() || intf.isPointToPoint()) {
                                continue;
                            }

                            if (!intf.isUp()) {
                                continue;
                            }

                            if ((i != null) && !intf.getName().equals(i)) {
                                continue;
                            }

                            Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                            while (enumIpAddr.hasMoreElements()) {
                                InetAddress inetAddress = enumIpAddr.nextElement();
                                if (inetAddress.isSiteLocalAddress() && (inetAddress instanceof Inet4Address)) {
                                    return intf;
                                }
                            }
                        } catch (Exception ee) {
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {

        }

        // Also the result below API 9 or when listing the interfaces throws.
        return null;
    }

    /**
     * Quick skip a given number of bytes to one of the raw input streams
     * 
     * @param is InputStream to read bytes from
     * @param bytes Number of bytes to skip
     */
    private void skipStreamBytes(InputStream is, int bytes) {
        // Reads one byte at a time and stops quietly at end of stream or on any read error, so a
        // short stream raises no exception; a zero or negative count reads nothing.
        if ((is != null) && (bytes != 0))
        {
            for (int i = 0; i < bytes; i++) try { if (is.read() == -1) return; } catch (Exception e) { return; };
        }
    }

    /**
     * Copies a given number of bytes from an input stream, in chunks, as they arrive
     * 
     * @param is InputStream to read bytes from
     * @param out Stream receiving the bytes
     * @param bytes Number of bytes to copy
     */
    private void copyStreamBytes(InputStream is, ByteArrayOutputStream out, int bytes) throws IOException {
        // Copies in reads of at most 16 KiB, taking whatever each read returns; 40000 bytes may
        // arrive as 16384, 16384 and 7232. Unlike skipStreamBytes it throws at end of stream,
        // which aborts the current handshake or command. Zero or negative counts copy nothing.
        byte[] buffer = new byte[16384];
        while (bytes > 0)
        {
            int r = is.read(buffer, 0, Math.min(bytes, buffer.length));
            if (r < 0) throw new IOException("Unexpected end of stream");
            out.write(buffer, 0, r);
            bytes -= r;
        }
    }

    /**
     * Sends an SSDP notify
     * 
     * @param location URL to send in the NOTIFY LOCATION: parameter
     */
    void sendSsdpHello(String location) {
        // Does nothing unless the SSDP socket is open. When ssdpEnabled is false the debug log
        // lines still run, but no packet is sent.
        if ((ssdpSocket != null) && !ssdpSocket.isClosed())
        {
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[SSDPSERV] Saying hello");

            if (ssdpEnabled)
            {
                try
                {
                    // Four alive notifications go out: root device, a fixed uuid, the basic device
                    // type and the service type. Each is sent inside its own try, so one failed
                    // send does not stop the rest. The Host header is fixed, while the destination
                    // is ssdpAddress on port 1900.
                    String discoveryPacket = "NOTIFY * HTTP/1.1\r\n" +
                            "Host: 239.255.255.250:1900\r\n" + // standard multicast location
                            "Cache-Control: max-age=1800\r\n" +
                            "Location: " + location + "\r\n" +
                            "NT: upnp:rootdevice\r\n" + // Notification Type
                            "NTS: ssdp:alive\r\n" +
                            "Server: Camera OS/1.0 UPnP/1.0 Canon Device Discovery/1.0\r\n" + // Server identification
                            "USN: uuid:" + uuidString + "::upnp:rootdevice\r\n" +
                            "\r\n";
                    byte[] data = discoveryPacket.getBytes("US-ASCII");
                    ssdpSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ssdpAddress), 1900));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    String discoveryPacket = "NOTIFY * HTTP/1.1\r\n" +
                            "Host: 239.255.255.250:1900\r\n" + // standard multicast location
                            "Cache-Control: max-age=1800\r\n" +
                            "Location: " + location + "\r\n" +
                            "NT: uuid:00000000-0000-0000-0001-888717CA91DE\r\n" +
                            "NTS: ssdp:alive\r\n" +
                            "Server: Camera OS/1.0 UPnP/1.0 Canon Device Discovery/1.0\r\n" + // Server identification
                            "USN: uuid:" + uuidString + "\r\n" +
                            "\r\n";
                    byte[] data = discoveryPacket.getBytes("US-ASCII");
                    ssdpSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ssdpAddress), 1900));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    String discoveryPacket = "NOTIFY * HTTP/1.1\r\n" +
                            "Host: 239.255.255.250:1900\r\n" + // standard multicast location
                            "Cache-Control: max-age=1800\r\n" +
                            "Location: " + location + "\r\n" +
                            "NT: urn:schemas-upnp-org:device:Basic:1\r\n" +
                            "NTS: ssdp:alive\r\n" +
                            "Server: Camera OS/1.0 UPnP/1.0 Canon Device Discovery/1.0\r\n" + // Server identification
                            "USN: uuid:" + uuidString + "::urn:schemas-upnp-org:device:Basic:1\r\n" +
                            "\r\n";
                    byte[] data = discoveryPacket.getBytes("US-ASCII");
                    ssdpSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ssdpAddress), 1900));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    String discoveryPacket = "NOTIFY * HTTP/1.1\r\n" +
                            "Host: 239.255.255.250:1900\r\n" + // standard multicast location
                            "Cache-Control: max-age=1800\r\n" +
                            "Location: " + location + "\r\n" +
                            "NT: urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1\r\n" +
                            "NTS: ssdp:alive\r\n" +
                            "Server: Camera OS/1.0 UPnP/1.0 Canon Device Discovery/1.0\r\n" + // Server identification
                            "USN: uuid:" + uuidString + "::urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1\r\n" +
                            "\r\n";
                    byte[] data = discoveryPacket.getBytes("US-ASCII");
                    ssdpSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ssdpAddress), 1900));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[SSDPSERV] Said hello");
        }
    }

    /**
     * Sends a broadcast hello to a given address. This is used for both the broadcast thread and
     * to answer clients which have sent a hello to the broadcast thread.
     * 
     * @param to InetAddress of the destination
     * @param port Port of the destination
     */
    void sendBroadcastHelloTo(InetAddress to, int port) {
        if ((broadSocket != null) && !broadSocket.isClosed())
        {
            // The local address is looked up on every call, so the HOST line follows Wi-Fi
            // changes.
            String localIp = PtpIpServer.getLocalIpAddress(wifiManager);
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[BROADSERV][" + localIp + "] Saying hello");

            // Stays -1 in the debug log when building or sending the packet fails.
            int sent = -1;
            try
            {
                // A CRLF line protocol ending in a blank line: a version line, then HOST, DEVICE
                // (the text UUID), STATUS:HELLO, MANUFACTURER and MODEL. MODEL is the camera's own
                // model name even when emulation is on.
                String helloPacket = "DSLRCONTROLLER/1.0" + "\r\n" +
                        "HOST:" + localIp + "\r\n" +
                        "DEVICE:" + uuidString + "\r\n" +
                        "STATUS:HELLO" + "\r\n" +
                        "MANUFACTURER:" + "Canon" + "\r\n" +
                        "MODEL:" + modelName + "\r\n" +
                        "\r\n";
                byte[] data = helloPacket.getBytes("US-ASCII");
                broadSocket.send(new DatagramPacket(data, data.length, to, port));
                sent = data.length;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[BROADSERV][" + localIp + "] Said hello (" + String.valueOf(sent) + ")");
        }
    }

    /**
     * Merge two arrays of integers, used to add a few onto the remote list.
     * 
     * @param a array of integers to merge
     * @param b array of integers to merge
     * @return merged array
     */
    private int[] mergeIds(int[] a, int[] b) {
        // Keeps every element of a in order, duplicates included, then appends each element of b
        // not already present. For example, a={0x1001,0x902f} and b={0x902f,0x913f} give
        // {0x1001,0x902f,0x913f}.
        java.util.ArrayList<Integer> ids = new java.util.ArrayList<Integer>();
        for (int i = 0; i < a.length; i++) ids.add(a[i]);
        for (int i = 0; i < b.length; i++) if (ids.indexOf(b[i]) == -1) ids.add(b[i]);

        int[] result = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) result[i] = ids.get(i);
        return result;
    }

    /**
     * Returns the IPv4 broadcast addresses of the local interfaces, with broadcastAddress always
     * included.
     * 
     * @param manager The WifiManager
     * @return The broadcast addresses as Strings
     */
    public static String[] getBroadcastAddresses(WifiManager manager) {
        // Builds an ordered list without duplicates. getBroadcastAddress takes its first entry, so
        // this order decides where hellos and goodbyes go.
        java.util.ArrayList<String> ipList = new java.util.ArrayList<String>();
        String localIp = PtpIpServer.getLocalIpAddress(manager);

        if ((Build.VERSION.SDK_INT >= 9) && broadcastAddress.equals("255.255.255.255")) {
            if (!localIp.equals("0.0.0.0")) {
                try
                {
                    // First choice is the broadcast addresses of the interface that owns the local
                    // IP. That interface is the same in every pass; the name filter adds its
                    // addresses on the wlan0 pass if it is wlan0, on the eth0 pass if it is eth0,
                    // and otherwise on the final pass.
                    for (String i : new String[] { "wlan0", "eth0", null })
                    {
                        NetworkInterface intf = NetworkInterface.getByInetAddress(InetAddress.getByName(localIp));
                        if ((intf != null) && (intf.getInterfaceAddresses().size() > 0))
                        {
                            for (int ii = 0; ii < intf.getInterfaceAddresses().size(); ii++)
                            {
                                if ((intf.getInterfaceAddresses().get(ii) != null) && (intf.getInterfaceAddresses().get(ii).getBroadcast() != null))
                                {
                                    if (intf.getInterfaceAddresses().get(ii).getBroadcast() instanceof Inet4Address)
                                    {
                                        if ((i != null) && !intf.getName().equals(i)) {

                                        }
                                        else
                                        {
                                            String ip = intf.getInterfaceAddresses().get(ii).getBroadcast().getHostAddress();
                                            if (ipList.indexOf(ip) == -1) ipList.add(ip);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {

                }
            }

            // Then every up, non-loopback, non-point-to-point interface with a site-local IPv4
            // address adds its IPv4 broadcast addresses: wlan0 first, eth0 next, others last. An
            // interface is visited once per site-local address, and the duplicate check keeps each
            // address only once.
            try {
                for (String i : new String[] { "wlan0", "eth0", null }) {
                    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    while (en.hasMoreElements()) {
                        NetworkInterface intf = en.nextElement();
                        try {
                            if (intf.isLoopback() || intf.isPointToPoint()) {
                                continue;
                            }

                            if (!intf.isUp()) {
                                continue;
                            }

                            Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                            while (enumIpAddr.hasMoreElements()) {
                                InetAddress inetAddress = enumIpAddr.nextElement();
                                if (inetAddress.isSiteLocalAddress() && (inetAddress instanceof Inet4Address)) {
                                    for (int ii = 0; ii < intf.getInterfaceAddresses().size(); ii++)
                                    {
                                        if ((intf.getInterfaceAddresses().get(ii) != null) && (intf.getInterfaceAddresses().get(ii).getBroadcast() != null))
                                        {
                                            if (intf.getInterfaceAddresses().get(ii).getBroadcast() instanceof Inet4Address)
                                            {
                                                if ((i != null) && !intf.getName().equals(i)) {

                                                }
                                                else
                                                {
                                                    String ip = intf.getInterfaceAddresses().get(ii).getBroadcast().getHostAddress();
                                                    if (ipList.indexOf(ip) == -1) ipList.add(ip);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ee) {
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        if (ipList.indexOf(broadcastAddress) == -1)
        {
            ipList.add(broadcastAddress);
        }

        return ipList.toArray(new String[ipList.size()]);
    }

    /**
     * Returns the first address of getBroadcastAddresses().
     * 
     * @param manager The WifiManager
     * @return A broadcast address as String
     */
    public static String getBroadcastAddress(WifiManager manager) {
        // Index 0 exists in every case because the list always contains broadcastAddress.
        return PtpIpServer.getBroadcastAddresses(manager)[0];
    }

    /**
     * Registers BroadcastReceiver to handle Wi-Fi state changes.
     */
    private void registerWifiReceiver() {
        // The receiver is given this server; the filter covers only Wi-Fi enabled-state changes.
        wifiReceiver = new WifiStateReceiver(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiReceiver, intentFilter);

        // Takes the locks at once when Wi-Fi is already enabled at start().
        if (wifiManager.isWifiEnabled()) {
            setWifiLocksHeld(true);
        }
    }

    /**
     * Unregisters BroadcastReceiver.
     */
    private void unregisterWifiReceiver() {
        // The locks are released before the receiver is removed, whatever the Wi-Fi state.
        setWifiLocksHeld(false);
        if (wifiReceiver != null) {
            context.unregisterReceiver(wifiReceiver);
        }
    }

    /**
     * Sends broadcast goodbye to all other listeners via UDP
     */
    final void sendBroadcastGoodbye() {
        if ((broadSocket != null) && !broadSocket.isClosed())
        {
            String localIp = PtpIpServer.getLocalIpAddress(wifiManager);
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[BROADSERV][" + localIp + "] Saying goodbye");

            try
            {
                // Same line format as the hello, but with STATUS:GONE and no MANUFACTURER or MODEL
                // lines; it goes to the first broadcast address on port 1899.
                String helloPacket = "DSLRCONTROLLER/1.0" + "\r\n" +
                        "HOST:" + localIp + "\r\n" +
                        "DEVICE:" + uuidString + "\r\n" +
                        "STATUS:GONE" + "\r\n" +
                        "\r\n";
                byte[] data = helloPacket.getBytes("US-ASCII");
                broadSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(getBroadcastAddress(wifiManager)), 1899));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[BROADSERV][" + localIp + "] Said goodbye");
        }
    }

    /**
     * Sends broadcast hello to all other listeners via UDP
     */
    final void sendBroadcastHello() {
        try {
            // A failed name lookup is only printed, and no hello is sent in that case.
            sendBroadcastHelloTo(InetAddress.getByName(getBroadcastAddress(wifiManager)), 1899);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the broadcast thread
     */
    private void startBroadcastThread() {
        // Runs only when the socket or the thread is missing. The socket is created first and the
        // thread only if the socket opened, so a bind failure on 1899 leaves no thread running.
        if ((broadSocket == null) || (broadThread == null))
        {
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[BROADSERV] Starting thread ...");

            try
            {
                broadSocket = new DatagramSocket(1899);
                broadSocket.setBroadcast(true);
                // A receive on this socket gives up after 1 s instead of blocking indefinitely.
                broadSocket.setSoTimeout(1000);
            }
            catch (SocketException e1)
            {
                e1.printStackTrace();
                broadSocket = null;
            }

            if (broadSocket != null)
            {
                broadThread = new Thread(broadRunnable);
                broadThread.start();
            }

            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[BROADSERV] Starting thread ... COMPLETE");
        }
    }

    /**
     * Stops the broadcast thread
     */
    private void stopBroadcastThread() {
        if ((broadSocket != null) || (broadThread != null))
        {
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[BROADSERV] Stopping thread ...");

            if (broadThread != null)
            {
                // broadStopping stays true through the interrupt and join and is reset in finally,
                // even if the join is interrupted. The socket is closed only after the thread has
                // finished.
                broadStopping = true;
                try
                {
                    broadThread.interrupt();
                    try
                    {
                        broadThread.join();
                    }
                    catch (InterruptedException e)
                    {
                    }

                    broadThread = null;
                }
                finally
                {
                    broadStopping = false;
                }
            }

            if (broadSocket != null)
            {
                broadSocket.close();
                broadSocket = null;
            }

            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[BROADSERV] Stopping thread ... COMPLETE");
        }
    }

    /**
     * Sends an SSDP bye-bye
     */
    final void sendSsdpGoodbye() {
        // Does nothing unless the SSDP socket is open.
        if ((ssdpSocket != null) && !ssdpSocket.isClosed())
        {
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[SSDPSERV] Saying goodbye");

            if (ssdpEnabled)
            {
                try
                {
                    // The byebye messages follow the hello types: root device, basic device and
                    // service are sent only when ssdpEnabled. The one below, which uses this
                    // server's own UUID as NT, is sent whenever the socket is open.
                    String discoveryPacket = "NOTIFY * HTTP/1.1\r\n" +
                            "Host: 239.255.255.250:1900\r\n" + // standard multicast location
                            "NT: upnp:rootdevice\r\n" + // Notification Type
                            "NTS: ssdp:byebye\r\n" +
                            "USN: uuid:" + uuidString + "::upnp:rootdevice\r\n" +
                            "\r\n";
                    byte[] data = discoveryPacket.getBytes("US-ASCII");
                    ssdpSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ssdpAddress), 1900));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            try
            {
                String discoveryPacket = "NOTIFY * HTTP/1.1\r\n" +
                        "Host: 239.255.255.250:1900\r\n" + // standard multicast location
                        "NT: uuid:" + uuidString + "\r\n" +
                        "NTS: ssdp:byebye\r\n" +
                        "USN: uuid:" + uuidString + "\r\n" +
                        "\r\n";
                byte[] data = discoveryPacket.getBytes("US-ASCII");
                ssdpSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ssdpAddress), 1900));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (ssdpEnabled)
            {
                try
                {
                    String discoveryPacket = "NOTIFY * HTTP/1.1\r\n" +
                            "Host: 239.255.255.250:1900\r\n" + // standard multicast location
                            "NT: urn:schemas-upnp-org:device:Basic:1\r\n" +
                            "NTS: ssdp:byebye\r\n" +
                            "USN: uuid:" + uuidString + "::urn:schemas-upnp-org:device:Basic:1\r\n" +
                            "\r\n";
                    byte[] data = discoveryPacket.getBytes("US-ASCII");
                    ssdpSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ssdpAddress), 1900));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    String discoveryPacket = "NOTIFY * HTTP/1.1\r\n" +
                            "Host: 239.255.255.250:1900\r\n" + // standard multicast location
                            "NT: urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1\r\n" +
                            "NTS: ssdp:byebye\r\n" +
                            "USN: uuid:" + uuidString + "::urn:schemas-canon-com:service:ICPO-WFTEOSSystemService:1\r\n" +
                            "\r\n";
                    byte[] data = discoveryPacket.getBytes("US-ASCII");
                    ssdpSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ssdpAddress), 1900));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[SSDPSERV] Said goodbye");
        }
    }

    /**
     * Starts the SSDP thread
     */
    private void startSsdpThread() {
        if ((ssdpSocket == null) || (ssdpThread == null))
        {
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[SSDPSERV] Starting thread ...");

            try
            {
                ssdpSocket = new MulticastSocket(1900);
                if (InetAddress.getByName(ssdpAddress).isMulticastAddress()) ssdpSocket.joinGroup(InetAddress.getByName(ssdpAddress));
                ssdpSocket.setSoTimeout(1000);
                // Outgoing multicast is tied to the site-local interface, with wlan0 preferred;
                // when none is found the system default stays in use.
                NetworkInterface iface = PtpIpServer.findNetworkInterface();
                if (iface != null)
                {
                    ssdpSocket.setNetworkInterface(iface);
                }
            }
            catch (SocketException e1)
            {
                // Either failure leaves ssdpSocket null, so no thread is started.
                e1.printStackTrace();
                ssdpSocket = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                ssdpSocket = null;
            }

            if (ssdpSocket != null)
            {
                ssdpThread = new Thread(ssdpRunnable);
                ssdpThread.start();
            }

            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[SSDPSERV] Starting thread ... COMPLETE");
        }
    }

    /**
     * Stops the SSDP thread
     */
    private void stopSsdpThread() {
        if ((ssdpSocket != null) || (ssdpThread != null))
        {
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[SSDPSERV] Stopping thread ...");

            if (ssdpThread != null)
            {
                // Same order as the broadcast stop: set the flag, interrupt, join, clear the flag
                // in finally, then close the socket.
                ssdpStopping = true;
                try
                {
                    ssdpThread.interrupt();
                    try
                    {
                        ssdpThread.join();
                    }
                    catch (InterruptedException e)
                    {
                    }
                    ssdpThread = null;
                }
                finally
                {
                    ssdpStopping = false;
                }
            }

            if (ssdpSocket != null)
            {
                ssdpSocket.close();
                ssdpSocket = null;
            }

            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[SSDPSERV] Stopping thread ... COMPLETE");
        }
    }

    /**
     * Starts the HTTP thread
     */
    private void startHttpThread() {
        if ((httpServerSocket == null) || (httpThread == null))
        {
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[HTTPSERV] Starting thread ...");

            try
            {
                // Port 0 lets the system pick a free port, which is recorded in httpPort. The 1 s
                // accept timeout keeps accept from blocking indefinitely.
                httpServerSocket = new ServerSocket(0);
                httpPort = httpServerSocket.getLocalPort();
                httpServerSocket.setSoTimeout(1000);
            }
            catch (IOException e)
            {
                // A bind failure is silent and leaves the HTTP thread unstarted.
                httpServerSocket = null;
            }

            if (httpServerSocket != null)
            {
                httpThread = new Thread(httpRunnable);
                httpThread.start();
            }

            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[HTTPSERV] Starting thread ... COMPLETE");
        }
    }

    /**
     * Stops the HTTP thread
     */
    private void stopHttpThread() {
        if ((httpServerSocket != null) || (httpThread != null))
        {
            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[HTTPSERV] Stopping thread ...");

            // Unlike the other stop methods, this one closes the server socket before the join,
            // which makes a blocked accept throw; there is no stopping flag here.
            if (httpServerSocket != null)
            {
                try
                {
                    httpServerSocket.close();
                }
                catch (Exception e)
                {
                }
                httpServerSocket = null;
            }

            if (httpThread != null)
            {
                httpThread.interrupt();

                try
                {
                    httpThread.join();
                }
                catch (InterruptedException e)
                {
                }
                httpThread = null;
            }

            if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[HTTPSERV] Stopping thread ... COMPLETE");
        }
    }

    /**
     * Opens the PTP server socket to listen for incoming connections on
     */
    private void openPtpServer() {
        if (ptpServerSocket == null)
        {
            try
            {
                // 15740 is the PTP/IP port. The 7500 ms accept timeout bounds how long one poll()
                // can wait for a connection. On failure ptpServerSocket stays null and poll()
                // returns false until start() runs again.
                ptpServerSocket = new ServerSocket(15740);
                ptpServerSocket.setSoTimeout(7500);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes PTP sockets
     */
    private void closeAllSockets() {
        // Streams are closed before their sockets, and every field is nulled afterwards. Each
        // close has its own try, so one failure does not skip the rest. sessionGuid and the
        // LiveView state are not touched here.
        try { if (commandIn != null) commandIn.close(); } catch (Exception e) {}
        try { if (commandOut != null) commandOut.close(); } catch (Exception e) {}
        try { if (commandChannel != null) commandChannel.close(); } catch (Exception e) {}
        try { if (commandSocket != null) commandSocket.close(); } catch (Exception e) {}

        commandIn = null;
        commandOut = null;
        commandChannel = null;
        commandSocket = null;

        try { if (eventIn != null) eventIn.close(); } catch (Exception e) {}
        try { if (eventOut != null) eventOut.close(); } catch (Exception e) {}
        try { if (eventSocket != null) eventSocket.close(); } catch (Exception e) {}

        eventIn = null;
        eventOut = null;
        eventSocket = null;

        // After this, poll() does nothing until start() reopens the listener.
        try { if (ptpServerSocket != null) ptpServerSocket.close(); } catch (Exception e) {}

        ptpServerSocket = null;
    }

    /**
     * Handles one iteration of all PTP/IP connections and PTP operations
     * 
     * @return true if something happened
     */
    @SuppressLint("NewApi")
    private boolean serviceConnections() {
        boolean action = false;

        // The false result when openPtpServer failed or after stop().
        if (ptpServerSocket == null) return false;

        // time-out
        boolean cancel = false;
        // Idle timeout: more than 7500 ms since the last command packet closes both connections
        // below. A lastActivityTime of 0, meaning no session, never times out.
        if ((lastActivityTime > 0) && ((System.currentTimeMillis() - lastActivityTime) > 7500))
        {
            cancel = true;
        }

        // A closed or half-shut command connection, or the timeout, tears down the command side,
        // clears the session GUID and the timer, and calls notifyStopped so the camera is
        // reinitialised. The event side is checked on its own below.
        if ((commandSocket != null) && (commandSocket.isClosed() || commandSocket.isInputShutdown() || commandSocket.isOutputShutdown() || cancel))
        {
            try { if (commandIn != null) commandIn.close(); } catch (Exception e) {}
            try { if (commandOut != null) commandOut.close(); } catch (Exception e) {}
            try { if (commandChannel != null) commandChannel.close(); } catch (Exception e) {}
            try { if (commandSocket != null) commandSocket.close(); } catch (Exception e) {}

            commandIn = null;
            commandOut = null;
            commandChannel = null;
            commandSocket = null;
            sessionGuid = null;
            lastActivityTime = 0;

            notifyStopped();
        }

        if ((eventSocket != null) && (eventSocket.isClosed() || eventSocket.isInputShutdown() || eventSocket.isOutputShutdown() || cancel))
        {
            try { if (eventIn != null) eventIn.close(); } catch (Exception e) {}
            try { if (eventOut != null) eventOut.close(); } catch (Exception e) {}
            try { if (eventSocket != null) eventSocket.close(); } catch (Exception e) {}

            eventIn = null;
            eventOut = null;
            eventSocket = null;
        }

        // With both connections up there is nothing to accept. Otherwise one accept blocks for up
        // to 7500 ms.
        if ((commandSocket != null) && (eventSocket != null))
        {
            action = false;
        }
        else
        {
            Socket socket = null;
            try {
                socket = ptpServerSocket.accept();
                socket.setTcpNoDelay(true);

                InputStream is = socket.getInputStream();
                OutputStream os = socket.getOutputStream();

                SocketAddress address = socket.getRemoteSocketAddress();
                if ((address != null) && (address instanceof InetSocketAddress))
                {
                    // On API 19 and later, TDLS is enabled toward the connecting peer through the
                    // Wi-Fi manager.
                    if (android.os.Build.VERSION.SDK_INT >= 19)
                    {
                        wifiManager.setTdlsEnabled(((InetSocketAddress)address).getAddress(), true);
                    }
                }

                // length
                int length = (int)LittleEndianInputStream.readUnsignedInt( is );

                // type
                long type = LittleEndianInputStream.readUnsignedInt( is );

                // The first two little-endian words of every PTP/IP packet are its total length,
                // header included, and its type. Type 1 opens the command channel, type 3 the
                // event channel, and any other type is skipped by length and its socket closed.
                if ( type == 1 )
                {
                    // init command request
                    byte[] guidBuf = new byte[16];
                    LittleEndianInputStream.readFully( is, guidBuf );

                    // The initiator GUID is printed as a UUID with the bytes of the first three
                    // groups reversed: bytes 00 01 02 03 04 05 06 07 08 ... give
                    // 03020100-0504-0706-08...
                    sessionGuid = String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
                            guidBuf[3], guidBuf[2], guidBuf[1], guidBuf[0],
                            guidBuf[5], guidBuf[4],
                            guidBuf[7], guidBuf[6],
                            guidBuf[8], guidBuf[9],
                            guidBuf[10], guidBuf[11], guidBuf[12], guidBuf[13], guidBuf[14], guidBuf[15]).toUpperCase();

                    // The name fills what is left after the 8-byte header, the 16-byte GUID and 6
                    // trailing bytes. A 64-byte packet carries 34 bytes of UTF-16LE name, which is
                    // 17 code units. A length below 30 aborts the handshake and closes the socket.
                    int namelen = length - 8 - 16 - 6;
                    if (namelen < 0) throw new IOException("Invalid name length");
                    // name
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    copyStreamBytes(is, buf, namelen);
                    String nodename = new String(buf.toByteArray(), "UTF-16LE");
                    skipStreamBytes(is, 6);

                    // An initiator whose name starts with DSLRController gets the camera's own
                    // model name in later device info answers.
                    if (nodename.startsWith("DSLRController"))
                    {
                        emulate50D = false;
                    }

                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[PTPIPSERV] Command connection [" + nodename + "]#1");
                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[PTPIPSERV] guid [" + sessionGuid + "]");

                    // The ack is 34 bytes: length, type 2, connection ID 1, this server's 16-byte
                    // GUID, a zero word and a 16-bit 1, since 4+4+4+16+4+2 = 34.
                    LittleEndianOutputStream los = new LittleEndianOutputStream(34);
                    // init command ack
                    los.writeInt(34);
                    los.writeInt(2);
                    // Connection ID
                    los.writeInt(1);
                    // GUID
                    los.write(uuidBytes);
                    los.writeInt( 0 );
                    los.writeShort( 1 );

                    los.writeTo(os);

                    // The connection is adopted only after the ack has been written. The
                    // per-session LiveView and property-list state is then reset, so a new
                    // initiator starts with no leftover frame or pending worker result.
                    commandSocket = socket;
                    commandIn = is;
                    commandOut = os;
                    commandChannel = new RingBufferOutputStream(this, commandOut, timeout);

                    lastActivityTime = System.currentTimeMillis();
                    mapSent = false;
                    liveViewFrameSize = 0;
                    lastSyncTime = 0;
                    awaitingResult = false;
                }
                else if ( type == 3 )
                {
                    // init event request
                    long connID = LittleEndianInputStream.readUnsignedInt( is );
                    // After the 8-byte header, the 4-byte connection ID has already been read, so
                    // namelen - 4 bytes remain and are discarded; a 12-byte request leaves 0.
                    int namelen = length - 8;
                    skipStreamBytes(is, namelen - 4);

                    if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[PTPIPSERV] Event connection #" + String.valueOf(connID));

                    // The event ack is a bare 8-byte header of type 4.
                    LittleEndianOutputStream los = new LittleEndianOutputStream(8);
                    // init event ack
                    los.writeInt(8);
                    los.writeInt(4);

                    los.writeTo(os);

                    eventSocket = socket;
                    eventIn = is;
                    eventOut = os;
                }
                else
                {
                    // Any other first packet is drained by its declared length, and the connection
                    // is refused.
                    int namelen = length - 8;
                    skipStreamBytes(is, namelen);
                    socket.close();
                }
            }
            catch (Exception e)
            {
                // Accept timeouts, malformed handshakes and stream errors all just close the new
                // socket; a connection adopted earlier is kept.
                try { if (socket != null) socket.close(); } catch (Exception e2) {}
            }

            // Counted as activity whether or not a connection was accepted.
            action = true;
        }

        // Commands are handled only once both connections exist.
        if ((commandSocket != null) && (eventSocket != null))
        {
            // Stays -1 if the wait ended on the idle timeout or the read failed, and then no
            // command is handled on this call.
            int length = -1;

            try {
                // Waits in 1 ms steps for the next command. Only the idle timeout ends this wait,
                // so a silent initiator can hold poll() for about 7.5 s.
                while (commandIn.available() == 0)
                {
                    try { Thread.sleep(1); } catch (Exception e) { };

                    // while waiting, fetch the next LiveView frame in the background
                    if (liveViewActive && liveViewEnabled && (liveViewFrameSize <= 0) && !awaitingResult && (SystemClock.uptimeMillis() >= (lastSyncTime + delayMs)))
                    {
                        // A fetch starts only with LiveView on, no frame held, no fetch pending
                        // and at least delayMs since the last fetch; delayMs is 33, from 1000/30
                        // in integer math, so after a fetch at uptime 1000 the next can start at
                        // 1033. The worker fills the shared liveViewBuffer.
                        liveViewFrameSize = 0;
                        lastSyncTime = SystemClock.uptimeMillis();
                        awaitingResult = true;

                        pendingWorker = new LiveViewFrameTask(this);
                        pendingWorker.start(liveViewBuffer, new Long[] { });
                    }

                    // Recomputed on every step, so a long wait still ends on the idle timeout.
                    cancel = false;
                    if ((lastActivityTime > 0) && ((System.currentTimeMillis() - lastActivityTime) > 7500))
                    {
                        cancel = true;
                    }

                    if (cancel) break;
                }

                if (!cancel) length = (int)LittleEndianInputStream.readUnsignedInt( commandIn );
            } catch (Exception e) {}

            if ( length > 0 )
            {
                // Every command packet refreshes the idle timer. Type 6 is an operation request;
                // any other type is skipped by its length.
                long type = LittleEndianInputStream.readUnsignedInt( commandIn );

                lastActivityTime = System.currentTimeMillis();

                if ( type == 6 )
                {
                    try {
                        // type 06, request
                        long datatype = LittleEndianInputStream.readUnsignedInt( commandIn );
                        int op = LittleEndianInputStream.readUnsignedShort( commandIn );
                        long trans = LittleEndianInputStream.readUnsignedInt( commandIn );

                        // After 18 bytes (header, data-phase word, 16-bit op code and transaction
                        // ID) come whole 32-bit parameters. Length 26 gives 2 parameters; length
                        // 20 gives none, and its 2 stray bytes are skipped by the next step.
                        int cnt = ( length - 8 - 4 - 2 - 4 ) / 4;
                        long[] parms = null;
                        if ( cnt > 0 )
                        {
                            parms = new long[ cnt ];
                            for ( int i=0; i<cnt; i++ )
                            {
                                parms[i] = LittleEndianInputStream.readUnsignedInt( commandIn );
                            }
                        }
                        int skip = length - 8 - 4 - 2 - 4 - cnt * 4;
                        skipStreamBytes(commandIn, skip);

                        if (PtpDeviceDetector.debug)
                        {
                            String ps = "";
                            for ( int i=0; i<cnt; i++ )
                            {
                                ps = String.format("%s[%08x]", ps, parms[i]);
                            }
                            PtpDeviceDetector.log(String.format("[PTPIPSERV] Command [%04x]%s (%d)", op, ps, trans));
                        }

                        // OpenSession always uses session 1
                        if ( op == 0x1002 && cnt == 1 )
                        {
                            parms[0] = 1;
                        }

                        // data
                        byte[] data = null;
                        int datalen = 0;
                        // A data-phase value above 1 means the initiator sends data. The
                        // start-data packet's fourth word gives the total length, and its bytes
                        // beyond the 16 already read are skipped; the data pieces that follow are
                        // gathered until the end-data piece.
                        if ( datatype > 1 )
                        {
                            int tl = (int)LittleEndianInputStream.readUnsignedInt( commandIn );
                            LittleEndianInputStream.readUnsignedInt( commandIn );
                            LittleEndianInputStream.readUnsignedInt( commandIn );
                            datalen = (int)LittleEndianInputStream.readUnsignedInt( commandIn );
                            skipStreamBytes(commandIn, tl - 8 - 4 - 4);
                            if ( datalen < 0 ) throw new IOException("Invalid data length");
                            ByteArrayOutputStream received = new ByteArrayOutputStream();

                            do
                            {
                                int pieceLen = (int)LittleEndianInputStream.readUnsignedInt( commandIn );
                                long pieceType = LittleEndianInputStream.readUnsignedInt( commandIn );
                                // transaction id
                                LittleEndianInputStream.readUnsignedInt( commandIn );

                                // Each piece has 12 header bytes, so a 1036-byte piece holds 1024
                                // data bytes. A piece that would overrun the announced total
                                // aborts the command.
                                int transLen = pieceLen - 4 - 4 - 4;
                                if ( (transLen < 0) || (transLen > datalen - received.size()) ) throw new IOException("Invalid data piece length");

                                copyStreamBytes(commandIn, received, transLen);

                                // 0x0c = end of data
                                if ( pieceType == 0x0000000c )
                                {
                                    break;
                                }
                            }
                            while ( true );

                            data = received.toByteArray();
                            // datalen becomes the number of bytes actually received, which can be
                            // fewer than announced if the end piece arrived early.
                            datalen = data.length;
                        }

                        // A 12-byte payload for op 0x9110 is read as a property code and a value,
                        // both little-endian 32-bit words at offsets 4 and 8; code bytes B0 D1 00
                        // 00 give 0xd1b0.
                        if ( op == 0x9110 && data != null && data.length == 12 )
                        {
                            int dp = 4;

                            long key = data[0 + dp] & 0xff;

                            key |= ( data[0 + dp + 1] & 0xff ) << 8;
                            key |= ( data[0 + dp + 2] & 0xff ) << 16;
                            key |= ( data[0 + dp + 3] & 0xff ) << 24;

                            long value = data[0 + dp + 4] & 0xff;

                            value |= (data[0 + dp + 5] & 0xff ) << 8;
                            value |= (data[0 + dp + 6] & 0xff ) << 16;
                            value |= (data[0 + dp + 7] & 0xff ) << 24;

                            // property 0xd1b0 tells whether LiveView is on
                            if ( key == 0xd1b0 )
                            {
                                // Switching LiveView on drops any frame size left over from
                                // before; values below 2 stop the prefetching.
                                if (!liveViewActive && (value >= 0x2))
                                {
                                    liveViewFrameSize = 0;
                                }
                                liveViewActive = (value >= 0x2);
                            }
                        }

                        byte[] dp = null;
                        byte[] responseParams = null;
                        int ct;
                        boolean responseSent;

                        // Any op other than a LiveView request first collects the worker's result,
                        // so a frame fetched in the background is kept in liveViewFrameSize for
                        // the next 0x9153.
                        if (pendingWorker != null && awaitingResult && (op != 0x9153))
                        {
                            liveViewFrameSize = (Integer)pendingWorker.getResult();
                            awaitingResult = false;
                        }

                        // sync marks the ops whose data phase is built here instead of being
                        // handled by the camera call: 0x9153 when a frame is held or pending, and,
                        // with SSDP on, 0x902f, 0x913f, 0x1001 and the first 0x9116 of the
                        // session.
                        boolean sync = false;
                        if ( ( op == 0x9153 && ( liveViewFrameSize > 0 || awaitingResult ) )
                                || ( ssdpEnabled && op == 0x902f )
                                || ( ssdpEnabled && op == 0x913f )
                                || ( ssdpEnabled && op == 0x1001 )
                                || ( ssdpEnabled && op == 0x9116 && !mapSent )
                                )
                        {
                            sync = true;
                        }

                        if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[SYNC] Command[%04x] start",  op));

                        if (!sync)
                        {
                            // A LiveView request with no frame ready goes to the camera directly,
                            // and it restarts the delay so the next prefetch waits delayMs after
                            // it.
                            if ( op == 0x9153 )
                            {
                                lastSyncTime = SystemClock.uptimeMillis();
                                liveViewFrameSize = 0;
                            }

                            // The camera receives commandChannel and the transaction ID; the
                            // response packet itself is written below from the returned count,
                            // whether success or error.
                            ct = camera.execute(op, parms, null, 0, 1073741824, 0, data, datalen, true, true, null, commandChannel, trans);
                            responseSent = false;
                        }
                        else if ( op == 0x902f )
                        {
                            // 0x902f is answered with success and no data, without calling the
                            // camera.
                            ct = 0;
                            responseSent = false;
                        }
                        else if ( op == 0x913f )
                        {
                            // 0x913f gets success with these fixed eight bytes as response
                            // parameters and no data.
                            responseParams = new byte[]{ (byte)0x85, (byte)0x02, (byte)0x00, (byte)0x80, (byte)0x01, (byte)0x00, (byte)0x00, (byte)0x00 };
                            ct = 0;
                            responseSent = false;
                        }
                        else if ( op == 0x9153 )
                        {
                            // With a fetch pending, waits in 1 ms steps until a size is set or the
                            // worker is done, then takes the worker's result.
                            if ( awaitingResult )
                            {
                                while (liveViewFrameSize == 0)
                                {
                                    try { Thread.sleep(1); } catch (Exception e) { }
                                    if (pendingWorker.isDone())
                                    {
                                        liveViewFrameSize = (Integer)pendingWorker.getResult();
                                        break;
                                    }
                                }

                                // A non-negative size is streamed from the worker's input stream
                                // in 16 KiB reads, after a data header announcing that size, and
                                // then success is sent; reading stops when a read returns 0 or
                                // less.
                                if (liveViewFrameSize >= 0)
                                {
                                    ct = liveViewFrameSize;

                                    // stream the frame from the worker
                                    commandChannel.writeDataHeader(op, trans, ct);
                                    InputStream is = pendingWorker.getInputStream();
                                    byte[] buffer = new byte[16384];
                                    do {
                                        int r = is.read(buffer);
                                        if (r > 0)
                                        {
                                            commandChannel.write(buffer, 0, r);
                                        }
                                        else
                                        {
                                            break;
                                        }
                                    } while (true);

                                    commandChannel.writeDataResponse(0x2001, trans, null);
                                }
                                else
                                {
                                    // A negative size carries a response code: -0x2019 is answered
                                    // as 0x2019, while codes outside 0x2000 to 0x2FFF, such as -1,
                                    // become 0x2002.
                                    int code = -liveViewFrameSize;

                                    if ((code >= 0x2000) && (code < 0x3000))
                                    {
                                        // ok
                                    }
                                    else
                                    {
                                        code = 0x2002;
                                    }

                                    commandChannel.writeDataResponse(code, trans, null);

                                    ct = -1;
                                }

                                // In both cases the worker is dropped and the held size cleared,
                                // so the next prefetch can start.
                                pendingWorker = null;
                                awaitingResult = false;
                                liveViewFrameSize = 0;
                                responseSent = true;
                            }
                            else
                            {
                                // A frame already collected from the worker is sent from
                                // liveViewBuffer by the common path below; the held size is
                                // cleared in finally.
                                try {
                                    dp = liveViewBuffer;
                                    ct = liveViewFrameSize;
                                }
                                finally {
                                    liveViewFrameSize = 0;
                                }
                                responseSent = false;
                            }
                        }
                        else
                        {
                            responseSent = false;
                            // The other sync ops, 0x1001 and 0x9116, are read into a 4 MiB local
                            // buffer so their data can be rewritten before it is sent.
                            dp = new byte[4 * 1024 * 1024];
                            ct = camera.execute(op, parms, dp, 0, dp.length, dp.length, data, datalen, true, true, null, null, -1);

                            // an error (negative count) is answered as it is, below
                            if ( op == 0x1001 && ct >= 0 )
                            {
                                // GetDeviceInfo: rebuild the device info
                                LittleEndianInputStream lis = new LittleEndianInputStream(dp);

                                // Fields are read in their dataset order so they can be written
                                // back unchanged, apart from the operation list and, with
                                // emulation, the model string.
                                int major = lis.readShort();
                                long sess = lis.readInt();
                                int rem = lis.readShort();
                                String name = lis.readString();
                                int set = lis.readShort();

                                int[] orip = lis.readIntArray();
                                int[] odmf = lis.readIntArray();
                                int[] eop = lis.readIntArray();
                                int[] eep = lis.readIntArray();
                                int[] evop = lis.readIntArray();
                                String man = lis.readString();
                                String mod = lis.readString();
                                String rev = lis.readString();
                                String guid = lis.readString();

                                // add the operations answered here
                                orip = mergeIds( orip, new int[] { 0x902f, 0x913f } );

                                if ( emulate50D )
                                {
                                    mod = "Canon EOS 50D";
                                }

                                // The rebuilt device info replaces dp, and its length becomes the
                                // data size.
                                LittleEndianOutputStream los = new LittleEndianOutputStream(1024);
                                los.writeShort(major);
                                los.writeInt(sess);
                                los.writeShort(rem);
                                los.writeString(name);
                                los.writeShort(set);

                                los.writeIntArray(orip);

                                los.writeIntArray(odmf);
                                los.writeIntArray(eop);
                                los.writeIntArray(eep);
                                los.writeIntArray(evop);

                                los.writeString(man);
                                los.writeString((mod));
                                los.writeString((rev));
                                los.writeString((guid));

                                dp = los.toByteArray();
                                ct = dp.length;
                            }
                            else
                            if ( op == 0x9116 && ct >= 0 )
                            {
                                // property values replaced or added in the returned list
                                HashMap<Integer, byte[]> props = new HashMap<Integer, byte[]>();

                                // 0xd1a3 gets the 4-byte value 01 00 00 00.
                                byte[] valueD1a3 = new byte[4];
                                valueD1a3[0] = 0x01;
                                props.put(0xd1a3, valueD1a3);

                                // 15 entries of 32 bytes each, labelled "0" to "14"
                                byte[] valueD1a4 = new byte[484];
                                // The first two bytes hold 484 as little-endian 0x01e4. Entries
                                // start at offset 4, so 4 + 15 × 32 = 484, and entry 10 at offset
                                // 324 holds the digits 1 and 0.
                                valueD1a4[0] = (byte)0xe4; valueD1a4[1] = 0x01; // 484 (= size)

                                int pos = 4;

                                valueD1a4[pos + 0 * 32 + 0] = 0x30;
                                valueD1a4[pos + 1 * 32 + 0] = 0x31;
                                valueD1a4[pos + 2 * 32 + 0] = 0x32;
                                valueD1a4[pos + 3 * 32 + 0] = 0x33;
                                valueD1a4[pos + 4 * 32 + 0] = 0x34;
                                valueD1a4[pos + 5 * 32 + 0] = 0x35;
                                valueD1a4[pos + 6 * 32 + 0] = 0x36;
                                valueD1a4[pos + 7 * 32 + 0] = 0x37;
                                valueD1a4[pos + 8 * 32 + 0] = 0x38;
                                valueD1a4[pos + 9 * 32 + 0] = 0x39;
                                valueD1a4[pos + 10 * 32 + 0] = 0x31; valueD1a4[pos + 10 * 32 + 1] = 0x30;
                                valueD1a4[pos + 11 * 32 + 0] = 0x31; valueD1a4[pos + 11 * 32 + 1] = 0x31;
                                valueD1a4[pos + 12 * 32 + 0] = 0x31; valueD1a4[pos + 12 * 32 + 1] = 0x32;
                                valueD1a4[pos + 13 * 32 + 0] = 0x31; valueD1a4[pos + 13 * 32 + 1] = 0x33;
                                valueD1a4[pos + 14 * 32 + 0] = 0x31; valueD1a4[pos + 14 * 32 + 1] = 0x34;

                                props.put(0xd1a4, valueD1a4);

                                // With emulation on, 0xd116 is also replaced or added, with this
                                // fixed value.
                                if ( emulate50D )
                                {
                                    byte[] valueD116 = new byte[4];
                                    valueD116[0] = 0x61; valueD116[1] = 0x02;
                                    valueD116[3] = (byte)0x80;
                                    props.put(0xd116, valueD116);
                                }

                                // terminate the list after the returned data
                                for (int i = 0; i < 8; i++) dp[ct + i] = 0;

                                // Tracks which extra properties were already placed by
                                // replacement, so the rest are inserted only once.
                                HashMap<Integer, Boolean> written = new HashMap<Integer, Boolean>();
                                for (Integer prop : props.keySet()) written.put(prop, false);

                                LittleEndianInputStream lis = new LittleEndianInputStream(dp);
                                // The output starts with room for the input plus 1024 bytes; the
                                // added records take at most 16 + 496 + 16 = 528 bytes.
                                ct += 1024;
                                LittleEndianOutputStream los = new LittleEndianOutputStream(ct);

                                boolean todo = true;
                                // Walks records laid out as length, code and payload. A length of
                                // 0 or less ends the walk, and the zeroed bytes right after the
                                // returned data guarantee that end.
                                while ( true )
                                {
                                    int len = (int)lis.readInt();

                                    if ( len <= 0 )
                                    {
                                        break;
                                    }

                                    int code = (int)lis.readInt();

                                    if ( code == 0 )
                                    {
                                        continue;
                                    }

                                    // Records with code 0xc189 carry a property ID. A listed ID
                                    // has its payload replaced and its record length recomputed as
                                    // value length + 12, for example 496 for 0xd1a4; other IDs are
                                    // copied byte for byte.
                                    if ( code == 0xc189 )
                                    {
                                        int prop = (int)lis.readInt();
                                        byte[] val = props.get(prop);

                                        if (val != null)
                                        {
                                            for (int i = 0; i < (len - 12); i++) lis.read();
                                            los.writeInt((long)(val.length + 12));
                                            los.writeInt((long)code);
                                            los.writeInt((long)prop);
                                            los.write(val);
                                            written.put(prop, true);
                                            continue;
                                        }

                                        los.writeInt((long)len);
                                        los.writeInt((long)code);
                                        los.writeInt((long)prop);
                                        for (int i = 0; i < (len - 12); i++) los.write(lis.read());
                                        continue;
                                    }

                                    // Before the first record that is not 0xc189, every listed
                                    // property not yet replaced is inserted as a new 0xc189
                                    // record, once per answer. If no such record appears, nothing
                                    // is inserted.
                                    if ( todo )
                                    {
                                        for (Integer prop : props.keySet()) // attach all not yet replaced
                                        {
                                            int id = prop;
                                            if (!written.get(id))
                                            {
                                                byte[] val = props.get(id);
                                                los.writeInt((long)(val.length + 12));
                                                los.writeInt((long)0xc189);
                                                los.writeInt((long)id);
                                                los.write(val);
                                            }
                                        }
                                        todo = false;
                                    }

                                    // Any other record is copied unchanged: its header, then len -
                                    // 8 payload bytes.
                                    los.writeInt((long)len);
                                    los.writeInt((long)code);
                                    for (int i = 0; i < (len - 8); i++) los.write(lis.read());
                                }

                                // The list ends with an 8-byte record of length 8 and code 0.
                                los.writeInt(8);
                                los.writeInt(0);

                                dp = los.toByteArray();
                                ct = los.size();

                                // Later 0x9116 ops in this session go to the camera unchanged.
                                mapSent = true;
                            }
                        }

                        if (PtpDeviceDetector.debug)
                        {
                            PtpDeviceDetector.log(String.format("[PTPIPSERV] Response [%04x][%d]", op, ct));
                        }

                        // Unless LiveView streaming has already answered, the response is built
                        // here. A non-negative count means success, and for sync ops with data a
                        // header and ct bytes of dp come first. Non-sync ops get only the response
                        // packet, since the camera call was given the channel.
                        if (!responseSent)
                        {
                            if (ct >= 0)
                            {
                                if (sync)
                                {
                                    if (ct > 0)
                                    {
                                        commandChannel.writeDataHeader(op, trans, ct);
                                        commandChannel.write(dp, 0, ct);
                                    }
                                }

                                commandChannel.writeDataResponse(0x2001, trans, responseParams);
                            }
                            else
                            {
                                // A negative count is a negated response code; it is kept within
                                // 0x2000 to 0x2FFF and otherwise replaced by 0x2002, as for
                                // LiveView above.
                                ct = -ct;
                                if ((ct >= 0x2000) && (ct < 0x3000))
                                {
                                    // ok
                                }
                                else
                                {
                                    ct = 0x2002;
                                }

                                commandChannel.writeDataResponse(ct, trans, responseParams);
                            }
                        }

                        if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[SYNC] Command[%04x] complete",  op));
                    } catch (Exception e) {
                        // A failure in one command is printed, and the next poll() carries on with
                        // the next packet.
                        e.printStackTrace();
                    }
                }
                else
                {
                    // skip data
                    int skip = length - 8;
                    skipStreamBytes(commandIn, skip);
                }
            }

            // Handling a command, or just waiting for one, counts as activity.
            action = true;
        }

        // discard anything arriving on the event connection
        try {
            // Reads and drops whatever is buffered, so input on the event connection never
            // accumulates.
            if ((eventSocket != null) && (eventIn != null))
            {
                while (eventIn.available() > 0)
                {
                    byte[] b = new byte[eventIn.available()];
                    eventIn.read(b);
                }
            }
        } catch (Exception e) {
        }

        return action;
    }

    /**
     * Will acquire both the wifi and multicast locks.
     * 
     * @param held acquire or release locks
     */
    @SuppressLint("InlinedApi")
    public void setWifiLocksHeld(boolean held) {
        if (held) {
            if (wifiLock == null) {
                int wifiMode;

                // High-performance Wi-Fi mode needs API 12; lower levels use full mode.
                if (android.os.Build.VERSION.SDK_INT >= 12) {
                    wifiMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                } else {
                    wifiMode = WifiManager.WIFI_MODE_FULL;
                }

                wifiLock = wifiManager.createWifiLock(wifiMode, "DSLR Controller Wi-Fi Lock");
            }

            // Acquires only when not held, so repeated calls leave a single hold on each lock.
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }

            if (multicastLock == null) {
                multicastLock = wifiManager.createMulticastLock("DSLR Controller Wi-Fi Multicast Lock");
            }

            if (!multicastLock.isHeld()) {
                multicastLock.acquire();
            }
        } else {
            // Release clears both fields, so a later acquire creates new locks.
            if ((multicastLock != null) && multicastLock.isHeld()) {
                multicastLock.release();
            }
            multicastLock = null;

            if ((wifiLock != null) && wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
        }
    }

    /**
     * Starts all threads.
     */
    public void start() {
        // Order: Wi-Fi receiver and locks, PTP listener, broadcast thread, then HTTP before SSDP
        // when the servers are on, so httpPort already holds the bound port when the SSDP thread
        // starts.
        registerWifiReceiver();

        openPtpServer();

        startBroadcastThread();
        
        if (serverEnabled) {
            startHttpThread();
            startSsdpThread();
        }
    }

    /**
     * Stops all threads.
     */
    public void stop() {
        // Services stop in reverse order: SSDP, HTTP, broadcast, then the PTP sockets and the
        // receiver. Every thread is joined before its socket is closed except HTTP, and the camera
        // is reinitialised last.
        stopSsdpThread();
        stopHttpThread();
        stopBroadcastThread();

        closeAllSockets();

        unregisterWifiReceiver();

        notifyStopped();
    }

    /**
     * Notify the camera that the server has stopped for any reason
     */
    public void notifyStopped() {
        // Called from stop() and whenever the command connection drops or times out, so the camera
        // can be reinitialised more than once per server lifetime.
        this.camera.reinitDevice(this.context);
    }

    /**
     * Returns true if someone is connected
     * 
     * @return true if connected
     */
    public boolean isCommandConnected() {
        // True from the acknowledged init request until the command connection closes or times
        // out; the event connection is not considered.
        return (commandSocket != null);
    }

    /**
     * Performs a single iteration on all connections.
     * 
     * @return true if something happened
     */
    public boolean poll() {
        // Each call does at most one accept or one command and can block for about 7.5 s in accept
        // or in the wait for a command, so callers must call it repeatedly from one loop.
        return serviceConnections();
    }
}
