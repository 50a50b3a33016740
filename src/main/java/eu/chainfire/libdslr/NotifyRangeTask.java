package eu.chainfire.libdslr;

/**
 * Passes the session id, two values and a count to the listener.
 *
 */
class NotifyRangeTask implements Runnable {
    final CameraSessionThread owner;
	private final long start;
	private final long end;
	private final int expected;
	private final TimingListener listener;

	NotifyRangeTask(CameraSessionThread owner, TimingListener listener, long start, long end, int expected) {
		this.owner = owner;
		this.listener = listener;
		this.start = start;
		this.end = end;
		this.expected = expected;
	}
	
	@Override
	public void run() {
		// start, end and expected are fixed at construction, while sessionId is read when this
		// runs.
		listener.onTiming(owner.sessionId, start, end, expected);
	}
}
