/*
 * Gives each thread its own eight-byte array, created on that thread's first get and reused
 * afterwards.
 */
package eu.chainfire.libdslr;

class ByteBuffer8ThreadLocal extends ThreadLocal {
    ByteBuffer8ThreadLocal() {
    }

    protected byte[] createBuffer() {
        return new byte[8];
    }

    protected Object initialValue() {
        return createBuffer();
    }
}
