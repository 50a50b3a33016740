package eu.chainfire.libdslr;

/**
 * Image mode enumeration
 */
public enum ImageMode {
    CROP,
    HDR,
    /**
     * NONE is the default when the mode is neither crop nor HDR.
     */
    NONE
}
