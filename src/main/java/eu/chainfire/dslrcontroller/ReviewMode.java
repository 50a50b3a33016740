package eu.chainfire.dslrcontroller;

/**
 * Review mode enumeration
 */
public enum ReviewMode {
    /**
     * NONE tracks one current item. DELETE and TRANSFER keep a multi-selection.
     */
    NONE,
    DELETE,
    TRANSFER;
}
