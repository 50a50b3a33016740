package eu.chainfire.libdslr;

/**
 * Codec type enumeration
 */
public enum CodecType {
    /**
     * NA is used when the record is under 28 bytes or the value is unmatched.
     */
    NA,
    ALLI,
    IPB,
    MJPG
}
