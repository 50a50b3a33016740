/*
 * Camera orientation decoded from a type 0x10 image part, Landscape by default.
 */
package eu.chainfire.libdslr;

public enum Orientation {
    Landscape,
    LandscapeUpsideDown,
    PortraitLeft,
    PortraitRight
}
