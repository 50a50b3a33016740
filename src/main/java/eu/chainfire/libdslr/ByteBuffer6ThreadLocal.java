/*
 * Gives each thread its own six-byte array, created on that thread's first get and reused
 * afterwards.
 */
package eu.chainfire.libdslr;

class ByteBuffer6ThreadLocal extends ThreadLocal {
    ByteBuffer6ThreadLocal() {
    }

    protected byte[] createBuffer() {
        return new byte[6];
    }

    protected Object initialValue() {
        return createBuffer();
    }
}
