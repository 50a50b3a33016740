/*
 * Callback reporting a session's live view state and its focus state.
 */
package eu.chainfire.libdslr;

public interface ModeListener {
	public void onModeChanged(int sessionId, boolean liveView, FocusState focusState);
}
