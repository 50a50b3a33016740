package eu.chainfire.libdslr;

/**
 * Video container format
 */
public enum ContainerFormat {
    MOV,
    MP4,
    /**
     * UNKNOWN is used when the record is under 36 bytes or the value is unmatched.
     */
    UNKNOWN
}
