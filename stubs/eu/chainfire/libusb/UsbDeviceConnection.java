/*
 * Stand-in for the root USB library eu.chainfire.libusb, which is not served: the library reports
 * itself unavailable (UsbLoader.a() is false), so the app never reaches the other members; each
 * member the app calls exists and refuses.
 */
package eu.chainfire.libusb;

public class UsbDeviceConnection {
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) { throw new UnsupportedOperationException("libusb not available"); }
    public boolean claimInterface(UsbInterface intf, boolean force) { throw new UnsupportedOperationException("libusb not available"); }
    public boolean releaseInterface(UsbInterface intf) { throw new UnsupportedOperationException("libusb not available"); }
    public UsbRequest requestWait() { throw new UnsupportedOperationException("libusb not available"); }
    public void close() { throw new UnsupportedOperationException("libusb not available"); }
}
