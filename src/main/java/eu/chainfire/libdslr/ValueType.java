package eu.chainfire.libdslr;

/**
 * Possible types of values that can be fetched from a camera
 */
public enum ValueType {
	/** Integer value */
	INT,
    /** Integer - one of a list of possible values */
    INT_ENUM,
    /** String value */
    STRING,
    /** Raw enumerated value */
    RAW_ENUM,
    /** No type known */
    UNKNOWN,
}
