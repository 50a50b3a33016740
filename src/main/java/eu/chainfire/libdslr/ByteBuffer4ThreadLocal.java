/*
 * Gives each thread its own four-byte array, created on that thread's first get and reused
 * afterwards.
 */
package eu.chainfire.libdslr;

class ByteBuffer4ThreadLocal extends ThreadLocal {
    ByteBuffer4ThreadLocal() {
    }

    protected byte[] createBuffer() {
        return new byte[4];
    }

    protected Object initialValue() {
        return createBuffer();
    }
}
