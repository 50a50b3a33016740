/*
 * Delivers one frame to a FrameListener on whatever thread runs it, passing the session id reached
 * through the frame handler's session.
 */
package eu.chainfire.libdslr;

class FrameRunnable implements Runnable {
	final LiveViewFrameHandler frameHandler;
	private final FrameListener listener;
	private final ImageFrame frame;
	
	FrameRunnable(final LiveViewFrameHandler frameHandler, final FrameListener listener, final ImageFrame frame) {
		this.frameHandler = frameHandler;
		this.listener = listener;
		this.frame = frame;
	}

	@Override
	public void run() {
		listener.onFrameReady(frameHandler.session.sessionId, frame);
	}
}
