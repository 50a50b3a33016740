/*
 * Presents the bytes that a PipedStreamTask is filling into task.buffer as an InputStream. Reading
 * starts at task.readPosition while the producer advances task.position toward task.length. A read
 * that needs bytes not yet written polls task.progress with 1 ms waits until enough bytes arrive
 * or task.done is set. Once the task is done, task.accept must accept task.result or an
 * IOException is thrown. The whole buffer stays in memory, so mark and reset just save and restore
 * readPosition.
 */
package eu.chainfire.libdslr;

import java.io.IOException;
import java.io.InputStream;

class BufferInputStream extends InputStream {
    final PipedStreamTask task;
    /**
     * -1 means no mark is set, and reset then leaves the position unchanged.
     */
    public int markPosition = -1;

    BufferInputStream(PipedStreamTask task) {
        this.task = task;
    }

    @Override
    public int available() {
        synchronized (task.progress) {
            return Math.max(0, task.position - task.readPosition);
        }
    }

    @Override
    public void mark(int readlimit) {
        // readlimit is ignored because earlier bytes stay in task.buffer.
        markPosition = task.readPosition;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public int read() throws IOException {
        byte temp[] = new byte[1];
        int r = read(temp);
        if (r == 1) r = (temp[0] & 0xFF);
        return r;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Clamps the request to what remains of the declared length. For example, length 100,
        // readPosition 90 and len 32 give 10, and 0 remaining gives -1 for end of stream.
        if (task.readPosition + len > task.length) {
            len = task.length - task.readPosition;
            if (len == 0) len = -1;
        }

        if (len > 0) {
            while (task.readPosition + len > task.position) {
                if (task.done) {
                    if (!task.accept(task.result)) throw new IOException("Result error");
                    // The producer finished short of the request, so only what was written is
                    // returned. For example, position 95 with readPosition 90 returns 5.
                    len = task.position - task.readPosition;
                    if (len <= 0) {
                        return -1;
                    }
                } else {
                    synchronized (task.progress) {
                        try {
                            task.progress.wait(1);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }

            System.arraycopy(task.buffer, task.readPosition, b, off, len);
            task.readPosition += len;
        }

        return len;
    }

    @Override
    public synchronized void reset() {
        if (markPosition > -1) {
            task.readPosition = markPosition;
        }
    }

    @Override
    public long skip(long n) throws IOException {
        // Same clamp as in read, except that n is not turned into -1 when nothing remains.
        if (task.readPosition + n > task.length) {
            n = task.length - task.readPosition;
        }

        while (task.readPosition + n > task.position) {
            if (task.done) {
                if (!task.accept(task.result)) throw new IOException("Result error");
                n = task.position - task.readPosition;
            }
            synchronized (task.progress) {
                try {
                    task.progress.wait(1);
                } catch (InterruptedException e) {
                }
            }
        }

        task.readPosition += n;

        return n;
    }
}
