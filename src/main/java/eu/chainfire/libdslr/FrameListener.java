/*
 * Callback receiving an image frame produced for a session.
 */
package eu.chainfire.libdslr;

public interface FrameListener {
	public void onFrameReady(int sessionId, ImageFrame frame);
}
