/*
 * Copies written bytes into the task's buffer at the task's current position. If the write would
 * pass the buffer's length, the buffer is doubled until the write fits, but only when the task
 * owns the buffer; otherwise the write fails. The position is read and published under the task's
 * progress lock, and each write wakes one waiter on that lock. Single-byte and whole-array writes
 * go through the ranged write.
 */
package eu.chainfire.libdslr;

import java.io.IOException;

/*
 * A special OutputStream that writes into a growable buffer
 */
class BufferedStream extends OutputOwnerStream {
    final PipedStreamTask task;
    
    /**
     * Constructor
     * @param owner Task passed to the parent stream
     * @param task The task that handles the buffer
     */
    BufferedStream(PipedStreamTask owner, PipedStreamTask task) {
        super(owner);
        
        this.task = task;
    }
    
    @Override
    public void reportProgress(long position) {
        task.onProgress(position);
    }
    
    @Override
    public void write(int oneByte) throws IOException {
        write(new byte[] { (byte)oneByte });
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        int pos;
        
        synchronized(this.task.progress) {
            pos = this.task.position;
        }
        
        if (pos + count > this.task.length) {
            if (!this.task.ownsBuffer) {
                throw new IOException("Write exceeds buffer size");
            } else {
                try {
                    int new_length = this.task.length;
                    
                    // Worked example: length 8, position 6, count 5 needs 11 bytes, so 8 doubles
                    // once to 16.
                    while (pos + count > new_length) {
                        new_length *= 2;
                    }
                    
                    byte[] new_buffer = new byte[new_length];
                    // Only the first pos bytes are copied, since nothing past the position has
                    // been written yet.
                    System.arraycopy(this.task.buffer, 0, new_buffer, 0, pos);
                    this.task.buffer = new_buffer;
                    this.task.length = new_length;
                } catch (OutOfMemoryError e) {
                    // Running out of memory is turned into an IOException, so callers handle it
                    // like any other write failure.
                    throw new IOException("Could not allocate larger buffer");
                }
            }
        }
        System.arraycopy(buffer, offset, this.task.buffer, this.task.position, count);

        // The new position is set and one waiting thread is woken under the same lock that guards
        // reads of the position.
        synchronized(this.task.progress) {
            this.task.position = pos + count;
            this.task.progress.notify();
        }
    }        
}
