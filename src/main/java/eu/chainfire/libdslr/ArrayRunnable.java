package eu.chainfire.libdslr;

/**
 * Hands the stored FocusRegion array reference to onArray as it was given, with the session's id.
 */
class ArrayRunnable implements Runnable {
	final CameraSessionThread session;
	private final ArrayListener listener;
	private final FocusRegion[] properties;
	
	ArrayRunnable(final CameraSessionThread session, final ArrayListener listener, final FocusRegion[] properties) {
		this.session = session;
		this.listener = listener;
		this.properties = properties;
	}

	@Override
	public void run() {
		listener.onArray(session.sessionId, properties);
	}
}
