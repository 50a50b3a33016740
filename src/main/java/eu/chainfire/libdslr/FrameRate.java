/*
 * Frame rates ClipInfo decodes; UNKNOWN stays when no code matches.
 */
package eu.chainfire.libdslr;

/**
 * Framerate enumeration
 */
public enum FrameRate {
    FPS24,
    FPS25,
    FPS30,
    FPS50,
    FPS60,
    FPS120,
    UNKNOWN
}
