/*
 * Stand-in for the root USB library eu.chainfire.libusb, which is not served: the library reports
 * itself unavailable (UsbLoader.a() is false), so the app never reaches the other members; each
 * member the app calls exists and refuses.
 */
package eu.chainfire.libusb;

public class UsbLoader {
    /** Whether the native library is loaded: never here */
    public static boolean a() { return false; }
}
