package eu.chainfire.libdslr;

/**
 * ID mappings for referencing resources from the library
 */
public final class ResourceIds {
    /**
     * A compile-time constant, so it is inlined into the classes that use it.
     */
    public static final int long_message = 0x7f03001b;
}
