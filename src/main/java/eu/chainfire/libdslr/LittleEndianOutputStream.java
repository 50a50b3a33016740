/*
 * Builds little-endian byte sequences in memory and is the write side of LittleEndianInputStream.
 * It writes fixed-width unsigned values of 1, 2, 4, 6 and 8 bytes, count-prefixed arrays of 2-byte
 * values and strings with a one-byte character count. Every writer reports failure by returning
 * false instead of throwing. writeLong32To writes the same 4-byte form to any stream.
 */
package eu.chainfire.libdslr;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class LittleEndianOutputStream extends ByteArrayOutputStream {

	public LittleEndianOutputStream() {
		super();
	}

	public LittleEndianOutputStream(int size) {
		super(size);
	}
	
	/**
	 * Returns the internal array itself, which can be longer than what was written. Only the first
	 * size() bytes are valid.
	 */
	public byte[] getBuffer() {
		return buf;
	}
	
	public boolean writeByte(int value) {
		boolean ret = true;
		byte[] buffer = new byte[1];
		buffer[0] = (byte)(value & 0xFF);
		try {
			write(buffer);
		} catch (Exception e) {
			PtpDeviceDetector.logException(e);
			ret = false;
		}
		return ret;
	}
	
	public boolean writeShort(int value) {
		boolean ret = true;
		byte[] buffer = new byte[2];
		buffer[0] = (byte)(value & 0xFF);
		buffer[1] = (byte)((value >> 8) & 0xFF);
		try {
			write(buffer);
		} catch (Exception e) {
			PtpDeviceDetector.logException(e);
			ret = false;
		}
		return ret;
	}
	
	public boolean writeInt(long value) {
		boolean ret = true;
		byte[] buffer = new byte[4];
		// Emits the low byte first and shifts right each round: 0x12345678 becomes 78 56 34 12.
		// Bits above the fourth byte are dropped.
		for(int i = 0; i < 4; i++) {
			buffer[i] = (byte)(value & 0xFF);
			value >>= 8;
		}
		try {
			write(buffer);
		} catch (Exception e) {
			PtpDeviceDetector.logException(e);
			ret = false;
		}
		return ret;
	}
	
	public boolean writeLong48(long value) {
		boolean ret = true;
		byte[] buffer = new byte[6];
		for(int i = 0; i < 6; i++) {
			buffer[i] = (byte)(value & 0xFF);
			value >>= 8;
		}
		try {
			write(buffer);
		} catch (Exception e) {
			PtpDeviceDetector.logException(e);
			ret = false;
		}
		return ret;
	}
	
	public boolean writeLong64(long value) {
		boolean ret = true;
		byte[] buffer = new byte[8];
		for(int i = 0; i < 8; i++) {
			buffer[i] = (byte)(value & 0xFF);
			value >>= 8;
		}
		try {
			write(buffer);
		} catch (Exception e) {
			PtpDeviceDetector.logException(e);
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Writes the length as 4 bytes, then each element as 2 bytes keeping only its low 16 bits,
	 * which is the layout readIntArray reads back. A null array ends in the catch and returns
	 * false.
	 */
	public boolean writeIntArray(int[] values) {
		boolean ret = false;
		try {
			writeInt(values.length);
			for(int i = 0; i < values.length; i++) {
				writeShort(values[i]);
			}
			ret  = true;
		} catch(Exception e) {
		}
		return ret;
	}
	
	/**
	 * Appends a NUL to a non-empty string, writes the character count (NUL included) as a single
	 * byte, then the UTF-16LE bytes. Example: "ab" writes 03, then 61 00 62 00 00 00. An empty
	 * string writes only the byte 00. A count above 255 keeps only its low 8 bits.
	 */
	public boolean writeString(String string) {
		boolean ret = false;
		try {
			if (string.length() > 0) string += '\0';
			write(string.length());
			byte[] bytes = string.getBytes("UTF-16LE");
			write(bytes);
			ret = true;
		} catch(Exception e) {
		}
		return ret;
	}
	
	/**
	 * Writes the low 4 bytes of value to the given stream, low byte first. A failure is logged and
	 * returns false.
	 */
	public static boolean writeLong32To(OutputStream stream, long value) {
		boolean ret = false;
		byte[] buffer = new byte[4];
		for(int i = 0; i < 4; i++) {
			buffer[i] = (byte)(value & 0xFF);
			value >>= 8;
		}
		try {
			stream.write(buffer);
			ret = true;
		} catch (Exception e) {
			PtpDeviceDetector.logException(e);
		}
		return ret;
	}

}
