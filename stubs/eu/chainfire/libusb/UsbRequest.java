/*
 * Stand-in for the root USB library eu.chainfire.libusb, which is not served: the library reports
 * itself unavailable (UsbLoader.a() is false), so the app never reaches the other members; each
 * member the app calls exists and refuses.
 */
package eu.chainfire.libusb;

import java.nio.ByteBuffer;

public class UsbRequest {
    public boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) { throw new UnsupportedOperationException("libusb not available"); }
    public void setClientData(Object data) { throw new UnsupportedOperationException("libusb not available"); }
    public Object getClientData() { throw new UnsupportedOperationException("libusb not available"); }
    public boolean queue(ByteBuffer buffer, int length) { throw new UnsupportedOperationException("libusb not available"); }
    public void close() { throw new UnsupportedOperationException("libusb not available"); }
}
