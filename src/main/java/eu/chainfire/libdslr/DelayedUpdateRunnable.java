package eu.chainfire.libdslr;

class DelayedUpdateRunnable implements Runnable {
	final CameraSessionThread session;
	private final boolean rebuild;
	private final long endTime;
	private final long startTime;

	DelayedUpdateRunnable(final CameraSessionThread session, final boolean rebuild, final long endTime, final long startTime) {
		this.session = session;
		this.rebuild = rebuild;
		this.endTime = endTime;
		this.startTime = startTime;
	}

	/**
	 * Passes the captured arguments to delayedUpdate; endTime comes before startTime, matching the
	 * constructor.
	 */
	@Override
	public void run() {
		session.delayedUpdate(rebuild, endTime, startTime);
	}
}
