/*
 * Passes one long value to a ResultListener's onLongValue when run, together with the session's id
 * at that time.
 */
package eu.chainfire.libdslr;

class LongEventRunnable implements Runnable {
	final CameraSessionThread session;
	private final ResultListener listener;
	private final long value;
	
	LongEventRunnable(final CameraSessionThread session, final ResultListener listener, final long value) {
		this.session = session;
		this.listener = listener;
		this.value = value;
	}

	@Override
	public void run() {
		listener.onLongValue(session.sessionId, value);
	}
}
