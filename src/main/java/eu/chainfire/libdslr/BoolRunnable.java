/*
 * Carries one boolean value to a BoolListener; when run, it calls onBoolValue with the session's
 * id as read at that moment.
 */
package eu.chainfire.libdslr;

class BoolRunnable implements Runnable {
	final CameraSessionThread session;
	private final BoolListener listener;
	private final boolean value;
	
	BoolRunnable(final CameraSessionThread session, final BoolListener listener, final boolean value) {
		this.session = session;
		this.listener = listener;
		this.value = value;
	}

	@Override
	public void run() {
		listener.onBoolValue(session.sessionId, value);
	}	
}
