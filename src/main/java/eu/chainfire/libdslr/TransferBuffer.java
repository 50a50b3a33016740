/*
 * Holds one chunk of a bulk read together with its payload offset and length. Pool members are
 * created at bufferSize capacity and marked pooled, while overflow buffers are exactly length
 * bytes, start in use and are never returned to the pool.
 */
package eu.chainfire.libdslr;

import java.nio.ByteBuffer;

class TransferBuffer {
    public ByteBuffer buffer = null;
    public int offset = -1;
    public int length = -1;
    public boolean inUse = false;
    public boolean pooled = false;
    
    final private PtpUsbConnection owner;
    
    public TransferBuffer(PtpUsbConnection owner) {
        this.owner = owner;
        buffer = ByteBuffer.allocate(owner.bufferSize);
        pooled = true;
    }
    
    public TransferBuffer(PtpUsbConnection owner, int offset, int length) {
        this.owner = owner;
        buffer = ByteBuffer.allocate(length);
        this.offset = offset;
        this.length = length;
        inUse = true;
    }
}
