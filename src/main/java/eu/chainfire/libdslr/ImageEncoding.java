/*
 * How the frame's image part was encoded, None until an image part arrives.
 */
package eu.chainfire.libdslr;

public enum ImageEncoding {
    None,
    JPEG,
    YCbCr
}
