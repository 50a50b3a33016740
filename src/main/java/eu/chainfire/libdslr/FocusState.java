/*
 * States a focus region can report, ranked from None lowest to Focus highest.
 */
package eu.chainfire.libdslr;

public enum FocusState {
    None,
    Visible,
    Fail,
    Focus
}
