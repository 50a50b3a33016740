/*
 * File kinds an ImageQuality holds; QualityList assigns UNKNOWN to unrecognized type codes.
 */
package eu.chainfire.libdslr;

public enum FileType {
	RAW,
	JPEG,
	UNKNOWN
}
