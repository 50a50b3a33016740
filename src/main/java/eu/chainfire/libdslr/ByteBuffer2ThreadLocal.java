/*
 * Gives each thread its own two-byte array, created on that thread's first get and reused
 * afterwards.
 */
package eu.chainfire.libdslr;

class ByteBuffer2ThreadLocal extends ThreadLocal {
    ByteBuffer2ThreadLocal() {
    }

    protected byte[] createBuffer() {
        return new byte[2];
    }

    protected Object initialValue() {
        return createBuffer();
    }
}
