package eu.chainfire.libdslr;

/**
 * Different modes for SystemUiHelper to operate in
 */
public enum SystemUiMode { NONE, LOW_PROFILE, IMMERSIVE_STICKY };
