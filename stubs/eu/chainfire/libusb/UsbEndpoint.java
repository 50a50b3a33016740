/*
 * Stand-in for the root USB library eu.chainfire.libusb, which is not served: the library reports
 * itself unavailable (UsbLoader.a() is false), so the app never reaches the other members; each
 * member the app calls exists and refuses.
 */
package eu.chainfire.libusb;

public class UsbEndpoint {
    public int b() { throw new UnsupportedOperationException("libusb not available"); }
    public int d() { throw new UnsupportedOperationException("libusb not available"); }
    public int getMaxPacketSize() { throw new UnsupportedOperationException("libusb not available"); }
}
