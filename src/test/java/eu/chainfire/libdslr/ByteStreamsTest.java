package eu.chainfire.libdslr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** The byte streams under the camera protocol: a task's piped stream, PTP strings, the ring buffer. */
public class ByteStreamsTest {
    @Test
    public void taskStreamReadsBytesWithTheHighBitSet() throws Exception {
        PipedStreamTask task = new PipedStreamTask() {
            @Override
            protected boolean accept(Object obj) {
                return true;
            }

            @Override
            protected Object work(Object... params) {
                try {
                    getOutputStream().write(new byte[] { (byte) 0xFF, 0x7F });
                } catch (IOException e) {
                }
                return 2;
            }
        }.start2(null);
        InputStream in = task.getInputStream();
        assertEquals(0xFF, in.read());
        assertEquals(0x7F, in.read());
        assertEquals(-1, in.read());
    }

    @Test
    public void stringsReadBackAsWritten() {
        LittleEndianOutputStream out = new LittleEndianOutputStream();
        out.writeString("EOS");
        out.writeString("");
        out.writeString("60D");
        LittleEndianInputStream in = new LittleEndianInputStream(out.toByteArray());
        assertEquals("EOS", in.readString());
        assertEquals("", in.readString());
        assertEquals("60D", in.readString());
    }

    @Test
    public void closedRingBufferTakesNoMorePackets() {
        RingBufferOutputStream out = new RingBufferOutputStream(null, new ByteArrayOutputStream(), 0);
        out.close();
        assertFalse(out.writePacket(new byte[16], 0, 16));
    }
}
