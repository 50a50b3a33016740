/*
 * Callback reporting a session's live view and recording flags when they change.
 */
package eu.chainfire.libdslr;

public interface FlagsListener {
	public void onFlagsChanged(int sessionId, boolean liveView, boolean recording);
}
