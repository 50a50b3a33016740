/*
 * Callback signalling an event that carries only its session's id.
 */
package eu.chainfire.libdslr;

public interface IntEventListener {
	public void onValue(int sessionId);
}
