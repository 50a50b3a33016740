package eu.chainfire.libdslr;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class BufferInputStreamTest {
    @Test(timeout = 10000)
    public void skipStopsAtTheEndOfAShortTransfer() throws Exception {
        // the transfer ends after 10 bytes of a 100-byte buffer
        PipedStreamTask task = new PipedStreamTask() {
            @Override
            protected boolean accept(Object result) {
                return true;
            }

            @Override
            protected Object work(Object... params) {
                try {
                    getOutputStream().write(new byte[10]);
                } catch (IOException e) {
                }
                return 10;
            }
        }.start2(new byte[100]);
        task.getResult();
        InputStream in = task.getInputStream();
        assertEquals(4, in.skip(4));
        assertEquals(6, in.skip(50));
        assertEquals(-1, in.read());
    }
}
