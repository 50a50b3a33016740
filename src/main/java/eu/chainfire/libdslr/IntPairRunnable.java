package eu.chainfire.libdslr;

/**
 * Runnable that passes one captured int to onIntPair, together with this session's id.
 */
class IntPairRunnable implements Runnable {
	final CameraSessionThread session;
	private final IntPairListener listener;
	private final int value;
	
	IntPairRunnable(final CameraSessionThread session, final IntPairListener listener, final int value) {
		this.session = session;
		this.listener = listener;
		this.value = value;
	}

	@Override
	public void run() {
		listener.onIntPair(session.sessionId, value);
	}
}
