/*
 * Decodes a packed list of image formats into ImageQuality objects and joins them into one label.
 * The constructor reads a count. Then, for each entry, it reads a length, a type code, a size code
 * and a compression code, maps each code through a switch, and skips any extra bytes in the entry.
 * toString then concatenates the label of each element.
 */
package eu.chainfire.libdslr;

public class QualityList {
	
	/**
	 * Filled by the constructor, whose length check ensures the array length equals the validated
	 * count.
	 */
	public ImageQuality[] qualities = null;
	
	public QualityList(byte[] data) {
		LittleEndianInputStream stream = new LittleEndianInputStream(data);
		
		// every entry holds at least four 32-bit fields after the 32-bit count
		long count = stream.readInt();
		// Example: 36 bytes of data allow at most (36 - 4) / 16 = 2 entries, so a count of 3 is
		// rejected before any array is allocated.
		if ((count < 0) || (count > (data.length - 4) / 16)) {
			throw new IllegalArgumentException("Invalid quality count: " + count);
		}
		qualities = new ImageQuality[(int)count];
		
		for (int i = 0; i < qualities.length; i++) {
			// Length of the whole entry, counting these four fields themselves.
			int size = (int)stream.readInt();
			
			int type = (int)stream.readInt();
			int res = (int)stream.readInt();
			int comp = (int)stream.readInt();
			
			qualities[i] = new ImageQuality();
			
			switch (type) {
				case 0x01: qualities[i].type = FileType.JPEG; break;
				case 0x06: qualities[i].type = FileType.RAW; break;
				default: qualities[i].type = FileType.UNKNOWN; break;
			}

			switch (res) {
				case 0x00: qualities[i].size = ImageSize.LARGE; break;
				case 0x01: qualities[i].size = ImageSize.MEDIUM; break;
				case 0x02: qualities[i].size = ImageSize.SMALL; break;
				case 0x05: qualities[i].size = ImageSize.MEDIUM1; break;
				case 0x06: qualities[i].size = ImageSize.MEDIUM2; break;
				case 0x0E: qualities[i].size = ImageSize.SMALL1; break;
				case 0x0F: qualities[i].size = ImageSize.SMALL2; break;
				case 0x10: qualities[i].size = ImageSize.SMALL3; break;
				default: qualities[i].size = ImageSize.UNKNOWN; break;
			}

			switch (comp) {
				case 0x00: qualities[i].compression = JpegCompression.NONE; break;
				case 0x02: qualities[i].compression = JpegCompression.NORMAL; break;
				case 0x03: qualities[i].compression = JpegCompression.FINE; break;
				// Codes 4 and 5 map to LOSSLESS and SUPERFINE, which is not the order the enum
				// declares them in.
				case 0x04: qualities[i].compression = JpegCompression.LOSSLESS; break;
				case 0x05: qualities[i].compression = JpegCompression.SUPERFINE; break;
				default: qualities[i].compression = JpegCompression.UNKNOWN; break;
			}
			
			// skip the rest of the entry beyond the four 32-bit fields read above
			for (int j = 0; j < size - 16; j++) {
				// An entry length of 20 skips 4 bytes here; a length of 16 or less skips nothing.
				stream.readByte();
			}
		}
	}
	
	@Override
	public String toString() {
		String ret = "";
		
		// Labels are joined with " + ", so a RAW entry followed by a JPEG LARGE FINE entry gives
		// "RAW + L-fine"; an empty list gives "".
		for (int i = 0; i < qualities.length; i++) {
			if (i == 0) {
				ret = qualities[i].toString();
			} else {
				ret = ret + " + " + qualities[i].toString();
			}
		}
		
		return ret;
	}
	
}
