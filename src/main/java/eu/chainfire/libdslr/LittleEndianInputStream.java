/*
 * Reads little-endian unsigned integers of 1, 2, 4, 6 and 8 bytes, count-prefixed arrays and
 * length-prefixed UTF-16LE strings. The static readers work on any InputStream, and the instance
 * methods apply them to this byte-array stream, consuming bytes in order. For the common sizes the
 * static readers fill a per-thread scratch array and assemble the value from it. A short or failed
 * read never throws: the number readers then return 0, so an unreadable count or length gives an
 * empty array or string.
 */
package eu.chainfire.libdslr;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianInputStream extends ByteArrayInputStream {
    /**
     * Each scratch array belongs to one thread and is reused on every read of that size, so
     * readers on different threads never share bytes.
     */
    private static ThreadLocal BUFFER_1 = new ByteBuffer1ThreadLocal();
    private static ThreadLocal BUFFER_2 = new ByteBuffer2ThreadLocal();
    private static ThreadLocal BUFFER_4 = new ByteBuffer4ThreadLocal();
    private static ThreadLocal BUFFER_6 = new ByteBuffer6ThreadLocal();
    private static ThreadLocal BUFFER_8 = new ByteBuffer8ThreadLocal();
    /**
     * Shared zero-length array that readIntArray returns whenever the count is not positive,
     * allocated on first use.
     */
    private int[] cachedInts = null;
    /**
     * Shared zero-length array that readLongArray returns whenever the count is not positive,
     * allocated on first use.
     */
    private long[] cachedLongs = null;

    public LittleEndianInputStream(byte[] buffer) {
        super(buffer);
    }

    public LittleEndianInputStream(byte[] buffer, int offset, int length) {
        super(buffer, offset, length);
    }

    public static boolean readFully(InputStream input, byte[] buffer) {
        return readFully(input, buffer, 0, buffer.length);
    }

    /**
     * Sizes 1, 2, 4, 6 and 8 reuse the calling thread's array; any other size, for example 3, gets
     * a new array on every call.
     */
    private static byte[] getBuffer(InputStream input, int size) {
        switch (size) {
            case 1:
                return (byte[]) BUFFER_1.get();
            case 2:
                return (byte[]) BUFFER_2.get();
            case 4:
                return (byte[]) BUFFER_4.get();
            case 6:
                return (byte[]) BUFFER_6.get();
            case 8:
                return (byte[]) BUFFER_8.get();
            default:
                return new byte[size];
        }
    }

    public static int readUnsignedByte(InputStream input) {
        int result = 0;
        byte[] buf = getBuffer(input, 1);
        if (readFully(input, buf)) {
            // The mask removes sign extension, so the byte -1 (0xFF) becomes 255.
            result = buf[0] & 255;
        }
        return result;
    }

    public static int readUnsignedShort(InputStream input) {
        int result = 0;
        byte[] buf = getBuffer(input, 2);
        if (readFully(input, buf)) {
            // Low byte first: the bytes 0x34, 0x12 give 0x1234, which is 4660.
            result = (buf[0] & 255) | ((buf[1] & 255) << 8);
        }
        return result;
    }

    public static long readUnsignedInt(InputStream input) {
        long result = 0;
        byte[] buf = getBuffer(input, 4);
        if (readFully(input, buf)) {
            // Walks from the last, most significant byte down, shifting what it has so far up by 8
            // each step. Example: 01 00 00 80 gives 0x80000001, which stays positive in the long.
            for (int i = 3; i >= 0; i--) {
                result = (((long) buf[i]) & 255) | (result << 8);
            }
        }
        return result;
    }

    public static long readUnsigned48(InputStream input) {
        long result = 0;
        byte[] buf = getBuffer(input, 6);
        if (readFully(input, buf)) {
            // Same loop over six bytes; the result stays below 2^48, so it is never negative.
            for (int i = 5; i >= 0; i--) {
                result = (((long) buf[i]) & 255) | (result << 8);
            }
        }
        return result;
    }

    public static long readUnsigned64(InputStream input) {
        long result = 0;
        byte[] buf = getBuffer(input, 8);
        if (readFully(input, buf)) {
            // Eight bytes fill all 64 bits, so a last byte of 0x80 or more gives a negative long.
            for (int i = 7; i >= 0; i--) {
                result = (((long) buf[i]) & 255) | (result << 8);
            }
        }
        return result;
    }

    /**
     * Loops because a single read may return fewer bytes than asked for. An IOException is handled
     * like end of stream: read stays -1 and the call returns false with the buffer only partly
     * filled. Each successful read advances offset and shrinks size by the bytes it got.
     */
    public static boolean readFully(InputStream input, byte[] buffer, int offset, int size) {
        boolean result = true;
        while (size > 0) {
            int read = -1;
            try {
                read = input.read(buffer, offset, size);
            } catch (IOException e) {
            }
            if (read == -1) {
                result = false;
                break;
            }
            size -= read;
            offset += read;
        }
        return result;
    }

    public int readByte() {
        return readUnsignedByte(this);
    }

    public int readShort() {
        return readUnsignedShort(this);
    }

    public long readInt() {
        return readUnsignedInt(this);
    }

    public long readLong48() {
        return readUnsigned48(this);
    }

    public long readLong64() {
        return readUnsigned64(this);
    }

    /**
     * Reads a 4-byte count, then that many 2-byte unsigned values widened to int. A count of 0, or
     * one of 0x80000000 or more that turns negative in the int cast, returns the shared empty
     * array instead of a new one.
     */
    public int[] readIntArray() {
        if (this.cachedInts == null) this.cachedInts = new int[0];
        int[] result = this.cachedInts;
        int count = (int) readInt();
        if (count > 0) {
            result = new int[count];
            for (int i = 0; i < count; i++) {
                result[i] = readShort();
            }
        }
        return result;
    }

    /**
     * Same layout as readIntArray, except that each element is a 4-byte unsigned value.
     */
    public long[] readLongArray() {
        if (this.cachedLongs == null) this.cachedLongs = new long[0];
        long[] result = this.cachedLongs;
        int count = (int) readInt();
        if (count > 0) {
            result = new long[count];
            for (int i = 0; i < count; i++) {
                result[i] = readInt();
            }
        }
        return result;
    }

    /**
     * Reads a one-byte character count that includes a trailing NUL, then count*2 bytes of
     * UTF-16LE, and decodes all but the last character. Example: count 3 reads 6 bytes and decodes
     * the first 4, giving two characters. A count of 0 reads nothing more and returns an empty
     * string. A decoding exception is logged and also gives an empty string.
     */
    public String readString() {
        int len = readByte();
        if (len > 0) {
            byte[] bytes = new byte[(len * 2)];
            try {
                readFully(this, bytes);
                return new String(bytes, 0, (len - 1) * 2, "UTF-16LE");
            } catch (Exception e) {
                PtpDeviceDetector.logException(e);
            }
        }
        return "";
    }
}
