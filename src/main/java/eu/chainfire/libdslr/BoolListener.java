/*
 * Callback receiving a boolean value together with its session's id.
 */
package eu.chainfire.libdslr;

public interface BoolListener {
	public void onBoolValue(int sessionId, boolean value);
}
