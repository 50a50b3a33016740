/*
 * Stand-in for the root USB library eu.chainfire.libusb, which is not served: the library reports
 * itself unavailable (UsbLoader.a() is false), so the app never reaches the other members; each
 * member the app calls exists and refuses.
 */
package eu.chainfire.libusb;

public class UsbInterface {
    public int a() { throw new UnsupportedOperationException("libusb not available"); }
    public int b() { throw new UnsupportedOperationException("libusb not available"); }
    public int c() { throw new UnsupportedOperationException("libusb not available"); }
    public int d() { throw new UnsupportedOperationException("libusb not available"); }
    public int e() { throw new UnsupportedOperationException("libusb not available"); }
    public UsbEndpoint a(int index) { throw new UnsupportedOperationException("libusb not available"); }
}
