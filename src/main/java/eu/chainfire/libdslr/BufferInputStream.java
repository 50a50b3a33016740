package eu.chainfire.libdslr;

import java.io.IOException;
import java.io.InputStream;

class BufferInputStream extends InputStream {
    final PipedStreamTask buffer;
    public int markPosition = -1;

    BufferInputStream(PipedStreamTask buffer) {
        this.buffer = buffer;
    }

    @Override
    public int available() {
        synchronized (buffer.progress) {
            return Math.max(0, buffer.position - buffer.written);
        }
    }

    @Override
    public void mark(int readlimit) {
        markPosition = buffer.written;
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
        if (buffer.written + len > buffer.length) {
            len = buffer.length - buffer.written;
            if (len == 0) len = -1;
        }

        if (len > 0) {
            while (buffer.written + len > buffer.position) {
                if (buffer.done) {
                    if (!buffer.accept(buffer.result)) throw new IOException("Result error");
                    len = buffer.position - buffer.written;
                    if (len <= 0) {
                        return -1;
                    }
                } else {
                    synchronized (buffer.progress) {
                        try {
                            buffer.progress.wait(1);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }

            System.arraycopy(buffer.buffer, buffer.written, b, off, len);
            buffer.written += len;
        }

        return len;
    }

    @Override
    public synchronized void reset() {
        if (markPosition > -1) {
            buffer.written = markPosition;
        }
    }

    @Override
    public long skip(long n) throws IOException {
        if (buffer.written + n > buffer.length) {
            n = buffer.length - buffer.written;
        }

        while (buffer.written + n > buffer.position) {
            if (buffer.done) {
                if (!buffer.accept(buffer.result)) throw new IOException("Result error");
                n = buffer.position - buffer.written;
            }
            synchronized (buffer.progress) {
                try {
                    buffer.progress.wait(1);
                } catch (InterruptedException e) {
                }
            }
        }

        buffer.written += n;

        return n;
    }
}
