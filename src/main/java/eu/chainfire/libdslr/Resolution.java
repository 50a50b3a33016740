/*
 * Resolutions ClipInfo decodes; UNKNOWN stays when no code matches.
 */
package eu.chainfire.libdslr;

/**
 * Resolution enumeration
 */
public enum Resolution {
    X1920Y1080,
    X1280Y720,
    X640Y480,
    X4096Y2160,
    UNKNOWN
}
