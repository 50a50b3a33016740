package eu.chainfire.libdslr;

/**
 * Runnable that passes one captured int to onExposureTime, together with this session's id.
 */
class ExposureTimeRunnable implements Runnable {
	final CameraSessionThread session;
	private final ExposureTimeListener listener;
	private final int value;
	
	ExposureTimeRunnable(final CameraSessionThread session, final ExposureTimeListener listener, final int value) {
		this.session = session;
		this.listener = listener;
		this.value = value;
	}

	@Override
	public void run() {
		listener.onExposureTime(session.sessionId, value);
	}
}
