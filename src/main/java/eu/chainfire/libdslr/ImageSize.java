/*
 * Size variants an ImageQuality carries; QualityList maps unrecognized size codes to UNKNOWN.
 */
package eu.chainfire.libdslr;

public enum ImageSize {
	LARGE,
	MEDIUM,
	MEDIUM1,
	MEDIUM2,
	SMALL,
	SMALL1,
	SMALL2,
	SMALL3,
	UNKNOWN
}
