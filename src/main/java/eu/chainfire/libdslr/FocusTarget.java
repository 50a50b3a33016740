/*
 * Kind of focus region, which stays None until a region code is recognised.
 */
package eu.chainfire.libdslr;

public enum FocusTarget {
    None,
    Area,
    Face,
    Phase
}
