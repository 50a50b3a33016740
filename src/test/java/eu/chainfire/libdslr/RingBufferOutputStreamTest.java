package eu.chainfire.libdslr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class RingBufferOutputStreamTest {
    @Test
    public void closeEndsTheDrainerWhileItWaitsForTheSpeedLimit() throws Exception {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        RingBufferOutputStream out = new RingBufferOutputStream(null, sink, 32 * 1024);   // 32 KiB/s
        Field field = RingBufferOutputStream.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread drainer = (Thread)field.get(out);
        out.write(new byte[64 * 1024]);
        while (sink.size() < 64 * 1024) Thread.sleep(10);
        Thread.sleep(50);
        // 64 KiB went out at once, so the next 64 KiB wait about two seconds
        out.write(new byte[64 * 1024]);
        Thread.sleep(200);
        assertEquals(64 * 1024, sink.size());
        out.close();
        drainer.join(3000);
        assertFalse(drainer.isAlive());
    }
}
