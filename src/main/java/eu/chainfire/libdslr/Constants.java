/*
 * Exposes a single static method that returns a fixed default id value.
 */
package eu.chainfire.libdslr;

public class Constants {
    public static long getDefaultId() { return 0x4E; };
}
