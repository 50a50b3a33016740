/*
 * Compression levels for ImageQuality; NONE adds no label suffix, and unrecognized codes become
 * UNKNOWN.
 */
package eu.chainfire.libdslr;

public enum JpegCompression {
	NONE,
	NORMAL,
	FINE,
	SUPERFINE,
	LOSSLESS,
	UNKNOWN
}
