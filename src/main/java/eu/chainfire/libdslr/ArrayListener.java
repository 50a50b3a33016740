/*
 * Callback receiving a session id and an array of focus regions.
 */
package eu.chainfire.libdslr;

public interface ArrayListener {
	public void onArray(int sessionId, FocusRegion[] array);
}
