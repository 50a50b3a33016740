/*
 * Connection modes a session can be switched to; ModeRunnable assigns one.
 */
package eu.chainfire.libdslr;

public enum ConnectionMode {
	CAMERA,
	DEVICE,
	BOTH,
	BOTH_JPEG
}
