package eu.chainfire.libdslr;

/**
 * Video standard enumeration
 */
public enum VideoStandard {
    NTSC,
    PAL,
    X1,
    X24,
    X30,
    /**
     * UNKNOWN is kept when the standard code matches no case.
     */
    UNKNOWN
}
