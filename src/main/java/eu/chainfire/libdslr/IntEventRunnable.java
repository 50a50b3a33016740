/*
 * Fires an argument-free event at an IntEventListener when run, supplying only the session's id.
 */
package eu.chainfire.libdslr;

class IntEventRunnable implements Runnable {
	final CameraSessionThread session;
	private final IntEventListener listener;

	IntEventRunnable(final CameraSessionThread session, final IntEventListener listener) {
		this.session = session;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		listener.onValue(session.sessionId);
	}
}
