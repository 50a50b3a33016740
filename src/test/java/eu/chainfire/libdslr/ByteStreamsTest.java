/*
 * Checks three byte streams on their own. A PipedStreamTask whose work writes a fixed array is
 * read back through its input stream. Strings written by LittleEndianOutputStream are parsed by
 * LittleEndianInputStream. RingBufferOutputStream must refuse packets once closed, and its close
 * must end the drainer thread even while that thread waits out the speed limit.
 */
package eu.chainfire.libdslr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/** The byte streams under the camera protocol: a task's piped stream, PTP strings, the ring buffer. */
public class ByteStreamsTest {
    /** A task whose work writes the bytes into its piped stream, started on the buffer. */
    private static PipedStreamTask writing(byte[] bytes, byte[] buffer) {
        // The task accepts any input, writes every byte into its pipe and returns the count, so a
        // reader sees the bytes and then the end of the stream.
        return new PipedStreamTask() {
            @Override
            protected boolean accept(Object obj) {
                return true;
            }

            @Override
            protected Object work(Object... params) {
                try {
                    getOutputStream().write(bytes);
                } catch (IOException e) {
                }
                return bytes.length;
            }
        }.start(buffer);
    }

    @Test
    public void taskStreamReadsBytesWithTheHighBitSet() throws Exception {
        PipedStreamTask task = writing(new byte[] { (byte) 0xFF, 0x7F }, null);
        InputStream in = task.getInputStream();
        // 0xFF must come back as 255, not -1, or the reader would take the first byte for the end
        // of the stream.
        assertEquals(0xFF, in.read());
        assertEquals(0x7F, in.read());
        assertEquals(-1, in.read());
    }

    @Test
    public void stringsReadBackAsWritten() {
        LittleEndianOutputStream out = new LittleEndianOutputStream();
        out.writeString("EOS");
        // The empty string sits between two others, so a wrong length written for it would shift
        // the parse of "60D".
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

    @Test(timeout = 10000)
    public void skipStopsAtTheEndOfAShortTransfer() throws Exception {
        // the transfer ends after 10 bytes of a 100-byte buffer
        PipedStreamTask task = writing(new byte[10], new byte[100]);
        // getResult waits for the work to finish, so all 10 bytes are in the pipe before any skip.
        task.getResult();
        InputStream in = task.getInputStream();
        assertEquals(4, in.skip(4));
        // Only 6 of the 10 bytes are left after the first skip, so asking for 50 must give 6, not
        // 50 or the buffer's 100.
        assertEquals(6, in.skip(50));
        assertEquals(-1, in.read());
    }

    @Test
    public void closeEndsTheDrainerWhileItWaitsForTheSpeedLimit() throws Exception {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        RingBufferOutputStream out = new RingBufferOutputStream(null, sink, 32 * 1024);   // 32 KiB/s
        // The drainer thread is private, so it is read by reflection to check later that close
        // made it exit.
        Field field = RingBufferOutputStream.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread drainer = (Thread)field.get(out);
        out.write(new byte[64 * 1024]);
        while (sink.size() < 64 * 1024) Thread.sleep(10);
        Thread.sleep(50);
        // 64 KiB went out at once, so the next 64 KiB wait about two seconds
        out.write(new byte[64 * 1024]);
        // 200 ms is well under the two-second wait, so the second 64 KiB must still be held back.
        Thread.sleep(200);
        assertEquals(64 * 1024, sink.size());
        out.close();
        drainer.join(3000);
        assertFalse(drainer.isAlive());
    }
}
