/*
 * Stand-in for the root USB library eu.chainfire.libusb, which is not served: the library reports
 * itself unavailable (UsbLoader.a() is false), so the app never reaches the other members; each
 * member the app calls exists and refuses.
 */
package eu.chainfire.libusb;

import android.content.Context;

import java.util.HashMap;

public class UsbManager {
    public static UsbManager a(Context context) { throw new UnsupportedOperationException("libusb not available"); }
    public static UsbManager getInstance(Context context) { throw new UnsupportedOperationException("libusb not available"); }
    public HashMap<String, UsbDevice> a() { throw new UnsupportedOperationException("libusb not available"); }
    public boolean b(UsbDevice device) { throw new UnsupportedOperationException("libusb not available"); }
    public UsbDeviceConnection openDevice(UsbDevice device) { throw new UnsupportedOperationException("libusb not available"); }
}
