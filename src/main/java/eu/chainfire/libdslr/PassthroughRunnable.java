package eu.chainfire.libdslr;

class PassthroughRunnable implements Runnable {
	final CameraSessionThread session;
	private final boolean running;
	private final long timeout;
	private final long options;

	PassthroughRunnable(final CameraSessionThread session, final boolean running, final long timeout, final long options) {
		this.session = session;
		this.running = running;
		this.timeout = timeout;
		this.options = options;
	}

	/**
	 * Passes the captured arguments to updatePassthrough; timeout comes before options, matching the
	 * constructor.
	 */
	@Override
	public void run() {
		session.updatePassthrough(running, timeout, options);
	}
}
