package eu.chainfire.libdslr;

/**
 * Recording profile enumeration
 */
public enum RecordingProfile {
    STANDARD,
    LIGHT,
    /**
     * UNKNOWN is used when the record is under 36 bytes or the value is unmatched.
     */
    UNKNOWN
}
