/*
 * Holds one image format as a file type, a size and a compression, and renders it as a short
 * label. The fields are public and start as JPEG, LARGE and FINE, so a fresh instance prints
 * "L-fine". QualityList overwrites all three fields from each decoded entry and then joins these
 * labels.
 */
package eu.chainfire.libdslr;

public class ImageQuality {
	public FileType type = FileType.JPEG;
	public ImageSize size = ImageSize.LARGE;
	public JpegCompression compression = JpegCompression.FINE;
	
	@Override
	public String toString() {
		String ret = "";
		
		// RAW labels use only the size and never show the compression; RAW with SMALL1, SMALL2,
		// SMALL3, UNKNOWN or a null size prints "?RAW".
		if (type == FileType.RAW) {
			if (size == ImageSize.LARGE) {
				ret = "RAW";
			} else if (size == ImageSize.MEDIUM) {
				ret = "mRAW";
			} else if (size == ImageSize.SMALL) {
				ret = "sRAW";
			} else if (size == ImageSize.MEDIUM1) {
				ret = "mRAW1";
			} else if (size == ImageSize.MEDIUM2) {
				ret = "mRAW2";
			} else {
				ret = "?RAW";
			}
		} else if (type == FileType.JPEG) {
			if (size == ImageSize.LARGE) {
				ret = "L";
			} else if (size == ImageSize.MEDIUM) {
				ret = "M";
			} else if (size == ImageSize.MEDIUM1) {
				ret = "M1";
			} else if (size == ImageSize.MEDIUM2) {
				ret = "M2";
			} else if (size == ImageSize.SMALL) {
				ret = "S";
			} else if (size == ImageSize.SMALL1) {
				ret = "S1";
			} else if (size == ImageSize.SMALL2) {
				ret = "S2";
			} else if (size == ImageSize.SMALL3) {
				ret = "S3";
			} else {
				// UNKNOWN or a null size gives "?", which still receives a compression suffix
				// below.
				ret = "?";
			}
			
			// NONE leaves the bare size letter, and NORMAL prints as "-coarse", so JPEG with
			// MEDIUM and NORMAL reads "M-coarse".
			if (compression != JpegCompression.NONE) {
				if (compression == JpegCompression.NORMAL) {
					ret = ret + "-coarse";
				} else if (compression == JpegCompression.FINE) {
					ret = ret + "-fine";
				} else if (compression == JpegCompression.SUPERFINE) {
					ret = ret + "-superfine";
				} else if (compression == JpegCompression.LOSSLESS) {
					ret = ret + "-lossless";
				} else {
					ret = ret + "-?";
				}
			}
		} else {
			// A null type also lands here, because every comparison above fails.
			ret = "UNKNOWN";
		}
		
		return ret;
	}
}
