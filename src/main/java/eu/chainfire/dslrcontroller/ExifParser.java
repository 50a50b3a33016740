/*
 * Extracts EXIF, maker-note and XMP data from an image stream, either by scanning JPEG segment
 * markers (mode 1) or by reading a TIFF header at offset 0 (any other mode). Both routes end in
 * parseTiff, which walks the IFD chain, collects tags into the shared list and then resolves their
 * values. All movement goes through seek, which either skips forward or asks the StreamOpener for
 * a new stream, and relies on position tracking every byte read. Results are read back afterwards
 * through getTag.
 */
package eu.chainfire.dslrcontroller;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import eu.chainfire.libdslr.LittleEndianInputStream;
import eu.chainfire.libdslr.PtpDeviceDetector;

public class ExifParser {
	private ArrayList<ExifTag> tags = new ArrayList<ExifTag>();
	private String xmpPacket = "";
	
	private InputStream stream = null;
	private StreamOpener streamOpener = null;
	
	private int mode = 0;
	
	/**
	 * Offset the parser believes the stream stands at; every read must add its byte count here,
	 * since seek computes skip distances and reopen decisions from it.
	 */
	private long position = 0;
	
	public ExifParser(InputStream stream, StreamOpener streamOpener, int mode) {
		this.stream = stream;
		this.streamOpener = streamOpener;
		this.mode = mode;
		
		// Reopening at 0 makes parsing start from the first byte whatever state the passed stream
		// was in.
		this.stream = streamOpener.openAt(stream, 0);

		if (mode == 1) {
			readMarkers();
		} else {
			parseTiffHeader();
		}
	}
	
	private void readMarkers() {
		boolean read = true;
		
		// Any exception, for example reading past the end, ends the scan silently and keeps
		// whatever tags were already parsed.
		try {
			while (read) {
				// Markers are read as little-endian shorts, so the 0xFF prefix byte lands in the
				// low half; bytes FF D8 become 0xd8ff.
				int marker = LittleEndianInputStream.readUnsignedShort(stream);
				position += 2;
				if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[EXIF] Parsing block: 0x%04x", marker));
				switch (marker) {
					// Standalone markers carry no length field, so only the two marker bytes are
					// consumed.
					case 0x01ff:
					case 0xd0ff:
					case 0xd1ff:
					case 0xd2ff:
					case 0xd3ff:
					case 0xd4ff:
					case 0xd5ff:
					case 0xd6ff:
					case 0xd7ff:
						break;
						
					case 0xd8ff:
						// START OF IMAGE
						break;
						
					// Segments with a length field: the length counts its own two bytes, so after
					// reading it only blocklen - 2 bytes remain to skip.
					case 0xc0ff:
					case 0xc1ff:
					case 0xc2ff:
					case 0xc3ff:
					case 0xc4ff:
					case 0xc5ff:
					case 0xc6ff:
					case 0xc7ff:
					case 0xc8ff:
					case 0xc9ff:
					case 0xcaff:
					case 0xcbff:
					case 0xccff:
					case 0xcdff:
					case 0xceff:
					case 0xcfff:
					case 0xdbff:
					case 0xdcff:
					case 0xdeff:
					case 0xdfff:
					case 0xe0ff:
					case 0xe2ff:
					case 0xe3ff:
					case 0xe4ff:
					case 0xe5ff:
					case 0xe6ff:
					case 0xe7ff:
					case 0xe8ff:
					case 0xe9ff:
					case 0xeaff:
					case 0xebff:
					case 0xecff:
					case 0xedff:
					case 0xeeff:
					case 0xefff:
					case 0xf0ff:
					case 0xfdff:
					case 0xfeff:
						{
							// block length is stored big endian
							int blocklen = LittleEndianInputStream.readUnsignedShort(stream);
							// Bytes 00 10 read as 0x1000 and swap to 16, so 14 bytes are skipped
							// and position grows by 16 in total with the length field.
							blocklen = ((blocklen & 0xff) << 8) | ((blocklen >> 8) & 0xff);
							stream.skip(blocklen - 2); 
							position += (blocklen);
						}
						break;
						
					case 0xd9ff:
						// END OF IMAGE
						read = false;
						break;

					case 0xdaff:
						// START OF SCAN
						read = false;
						break;
						
					case 0xddff:
						// restart interval: length and interval, two bytes each
						stream.skip(4);
						position += 4;
						break;
						
					case 0xe1ff:
						// APP1: EXIF or XMP
						{
							int blocklen = LittleEndianInputStream.readUnsignedShort(stream);
							blocklen = ((blocklen >> 8) & 0xff) | ((blocklen & 0xff) << 8);
							// blockEnd is measured from before the length field because the length
							// includes it.
							long blockEnd = position + blocklen;
							position += 2;
							// 31 is the 2-byte length plus the 29 identifier bytes the XMP check
							// may read; shorter APP1 blocks are skipped whole.
							if (blocklen >= 31) {
								int[] header = new int[29];
								for (int j = 0; j < 10; j++) {
									header[j] = LittleEndianInputStream.readUnsignedByte(stream);
								}
								position += 10;
								// "Exif\0\0" followed by an Intel byte order TIFF header
								if ((header[0] == 69) && (header[1] == 120) && (header[2] == 105) && (header[3] == 102) && (header[4] == 0) &&
										(header[5] == 0) && (header[6] == 73) && (header[7] == 73) && (header[8] == 42) && (header[9] == 0)) {
									long ifd = LittleEndianInputStream.readUnsignedInt(stream);
									position += 4;
									// position - 8 is the offset of header[6], the TIFF base; e.g.
									// with the length field ending at 6, the identifier sits at
									// 6..15 and the IFD offset at 16..19, so base = 20 - 8 = 12.
									parseTiff((int)position - 8, (int)ifd);
								} else {
									for (int j = 10; j < 29; j++) {
										header[j] = LittleEndianInputStream.readUnsignedByte(stream);
									}
									position += 19;
									// XMP namespace identifier
									if ((header[0] == 104) && (header[1] == 116) && (header[2] == 116) && (header[3] == 112) && (header[4] == 58) &&
											(header[5] == 47) && (header[6] == 47) && (header[7] == 110) && (header[8] == 115) && (header[9] == 46) &&
											(header[10] == 97) && (header[11] == 100) && (header[12] == 111) && (header[13] == 98) &&
											(header[14] == 101) && (header[15] == 46) && (header[16] == 99) && (header[17] == 111) &&
											(header[18] == 109) && (header[19] == 47) && (header[20] == 120) && (header[21] == 97) &&
											(header[22] == 112) && (header[23] == 47) && (header[24] == 49) && (header[25] == 46) &&
											(header[26] == 48) && (header[27] == 47) && (header[28] == 0)) {
										// The packet is the rest of the block after the length
										// field and the 29 identifier bytes.
										readXmp(blocklen - 2 - 29);
									}
								}
							}
							// A forced reopen lands exactly on blockEnd however far the nested
							// parsing moved the stream, so the next marker read starts at a
							// segment boundary.
							seek(blockEnd, true);
						}
						break;

					// Any unlisted marker ends the scan.
					default:
						read = false;
				}
			}
		} catch (Exception e) {
		}
	}

	private void seekTo(long offset) {
		seek(offset, false);
	}
	
	/**
	 * base is the file offset of the TIFF header and every IFD or value offset is relative to it.
	 * The chain is walked first only to find the EXIF and XMP pointers; then EXIF entries,
	 * maker-note entries and XMP are read, and finally each collected tag's value is resolved.
	 */
	private void parseTiff(long base, long ifd) {
		int i = -1;
		long next = ifd + base;
		long exifIfd = 0;
		long xmpIfd = 0;
		long xmpLength = 0;
		long makerNoteIfd = 0;
		// A next-IFD offset of 0 ends the chain; each entry is 12 bytes: tag, type, count, then
		// value or offset.
		while(next > 0) {
			seekTo(next);
			
			i++;

			int count = LittleEndianInputStream.readUnsignedShort(stream);
			position += 2;
			if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[EXIF] IFD#%d :: %d entries", i, count));
			
			int j = 0;
			int tag = 0;
			while (j < count) {
				tag = LittleEndianInputStream.readUnsignedShort(stream);
				
				// type
				LittleEndianInputStream.readUnsignedShort(stream);
				
				long length = LittleEndianInputStream.readUnsignedInt(stream);

				long offset = LittleEndianInputStream.readUnsignedInt(stream);
				position += 12;
				
				if (tag == 0x8769) {
					// Only the first EXIF and XMP pointers found across the chain are kept.
					if (exifIfd == 0) {
						exifIfd = offset;
					}
				}
				
				if (tag == 0x02bc) {
					if (xmpIfd == 0) {
						xmpIfd = offset;
						xmpLength = length;
					}
				}

				j++;
			}
			
			next = LittleEndianInputStream.readUnsignedInt(stream);
			// 0 is left as is so the loop ends rather than jumping to base.
			if (next > 0) next += base;
			position += 4;
		}

		// EXIF IFD	
		if (exifIfd > 0) {
			seekTo(exifIfd + base);
			int count = LittleEndianInputStream.readUnsignedShort(stream);
			position += 2;
			if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[EXIF] EXIF :: %d entries", count));
			
			int j = 0;
			int tag = 0;
			while (j < count) {
				tag = LittleEndianInputStream.readUnsignedShort(stream);
				
				int type = LittleEndianInputStream.readUnsignedShort(stream);
	
				long length = LittleEndianInputStream.readUnsignedInt(stream);
	
				long offset = LittleEndianInputStream.readUnsignedInt(stream);
				position += 12;
				
				// Tags are appended in EXIF order, then maker-note order, so getTag returns an
				// EXIF entry before a maker-note entry with the same id.
				tags.add(new ExifTag(this, tag, type, length, offset, base));
				// Unlike the pointers above, a later maker-note entry overwrites an earlier one.
				if (tag == 0x927c) {
					makerNoteIfd = offset;
				}
				
				j++;
			}
		}

		// MakerNote
		if (makerNoteIfd > 0) {
			// The maker note is read as a plain IFD whose offsets share the TIFF base.
			seekTo(makerNoteIfd + base);
			int count = LittleEndianInputStream.readUnsignedShort(stream);
			position += 2;
			if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[EXIF] MAKERNOTE :: %d entries", count));
			
			for (int j = 0; j < count; j++) {
				int tag = LittleEndianInputStream.readUnsignedShort(stream);
				
				int type = LittleEndianInputStream.readUnsignedShort(stream);
				
				long length = LittleEndianInputStream.readUnsignedInt(stream);
	
				long offset = LittleEndianInputStream.readUnsignedInt(stream);
				position += 12;
				
				tags.add(new ExifTag(this, tag, type, length, offset, base));
			}
		}

		// XMP
		if (xmpIfd > 0) {
			seekTo(xmpIfd + base);
			readXmp((int)xmpLength);
		}
		
		// post-parsing actions
		for (ExifTag tag : tags) {
			// Values are resolved only after every IFD is read, so seeks here may go backwards and
			// reopen the stream.
			if (!tag.ignored) {
				if (tag.isInteger) {
					// value stored inline
					tag.intValue = (int)tag.value;
					if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[EXIF] OUT: %04x --> %d", tag.id, tag.intValue));
				} else if (tag.isRational) {
					// RATIONAL
					seekTo(tag.value + tag.base);
					// Numerator and denominator are unsigned 32-bit values narrowed to int.
					tag.numerator = (int)LittleEndianInputStream.readUnsignedInt(stream);
					tag.denominator = (int)LittleEndianInputStream.readUnsignedInt(stream);
					position += 8;
					// A zero denominator leaves rationalValue untouched instead of dividing by
					// zero.
					if (tag.denominator > 0) tag.rationalValue = (double)tag.numerator/(double)tag.denominator;
					if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[EXIF] OUT: %04x --> %d/%d = %.2f", tag.id, tag.numerator, tag.denominator, tag.rationalValue));
				} else if (tag.isAscii) {
					// ASCII
					if (tag.count != 0) {
						String value = "";
						seekTo(tag.value + tag.base);
						// count includes the terminating zero byte, so at most count - 1
						// characters are read; count 5 gives up to four, fewer if a zero byte
						// comes first.
						for (int k = 0; k < tag.count - 1; k++) {
							byte chr = (byte)LittleEndianInputStream.readUnsignedByte(stream);
							position += 1;
							if (chr == 0) break;
							value += (char)chr;
						}
						tag.stringValue = value; 
					} else {
						tag.stringValue = "";
					}
					if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[EXIF] OUT: %04x --> [%s] (%d)", tag.id, tag.stringValue, tag.count));
				}
			}
		}
	}
	
	
	/**
	 * Without force, forward moves skip and backward moves reopen; force always reopens. position
	 * is set to pos either way, including when skip throws.
	 */
	private void seek(long pos, boolean force) {
		if ((pos > position) && (!force)) {
			try {
				stream.skip(pos - position);
			} catch (Exception e) {
			}
		} else if ((pos < position) || (force)) {
			stream = streamOpener.openAt(stream, pos);
		}
		
		position = pos;
	}
	
	/**
	 * Reads the first 16 bytes as one header; the IFD walk then starts at offset 16 with base 0
	 * rather than at the ifd value read here.
	 */
	private void parseTiffHeader() {
		try {
			int iIntel = LittleEndianInputStream.readUnsignedShort(stream);
			int tiffMagic = LittleEndianInputStream.readUnsignedShort(stream);
			long ifd = LittleEndianInputStream.readUnsignedInt(stream);
			int crMarker = LittleEndianInputStream.readUnsignedShort(stream);
			int crVersion = LittleEndianInputStream.readUnsignedByte(stream); 
			int iTag2 = LittleEndianInputStream.readUnsignedByte(stream);
			long iSub2 = LittleEndianInputStream.readUnsignedInt(stream);
			
			// Intel byte order TIFF header, followed by the "CR" marker and version 2
			if ( (iIntel == 0x4949) && 
					(tiffMagic == 0x002a) && 
					(crMarker == 0x5243) &&
					(crVersion == 0x02) ) {
				// 16 matches the bytes already consumed, so the first seekTo in parseTiff moves
				// nothing.
				position = 16;
				parseTiff(0, position);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Copies length bytes into xmpPacket, but only when the first byte equals 60; otherwise
	 * nothing is stored.
	 */
	private void readXmp(int length) {
		if (length <= 0) return;
		int first = 0;
		try {
			first = stream.read();
		} catch (Exception e) {
		}
		if (first != 60) return;
		
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(first);
		try {
			byte[] buffer = new byte[4096];
			// Reads in chunks of up to 4096 bytes and stops early if the stream ends.
			int remaining = length - 1;
			while (remaining > 0) {
				int read = stream.read(buffer, 0, Math.min(buffer.length, remaining));
				if (read <= 0) break;
				data.write(buffer, 0, read);
				remaining -= read;
			}
		} catch (Exception e) {
		}
		position += length;

		try {
			xmpPacket = new String(data.toByteArray(), "UTF-8");
			if (PtpDeviceDetector.debug) PtpDeviceDetector.log(String.format("[EXIF][XMP] %s", xmpPacket));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Linear search returning the first tag with the id, or null when none was parsed.
	 */
	public ExifTag getTag(int id) {
		for (ExifTag tag : tags) {
			if (tag.id == id) return tag;
		}
		return null;
	}
}
