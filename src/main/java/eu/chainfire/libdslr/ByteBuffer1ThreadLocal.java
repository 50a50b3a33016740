/*
 * Gives each thread its own one-byte array, created on that thread's first get and reused
 * afterwards.
 */
package eu.chainfire.libdslr;

class ByteBuffer1ThreadLocal extends ThreadLocal {
    ByteBuffer1ThreadLocal() {
    }

    protected byte[] createBuffer() {
        return new byte[1];
    }

    protected Object initialValue() {
        return createBuffer();
    }
}
