/*
 * Callback receiving a session id, a boolean flag and an int value.
 */
package eu.chainfire.libdslr;

public interface IntFlagListener {
	public void onIntFlag(int sessionId, boolean flag, int value);
}
