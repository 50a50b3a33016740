package eu.chainfire.libdslr;

/**
 * Passes the given value to the callback's onFinish.
 */
class PostBusyRunnable implements Runnable {
    final CameraBinder owner;
	private final TaskCallback listener;
	private final int sessionId;

	/**
	 * The session id is fixed at construction, so onFinish receives that value.
	 */
	PostBusyRunnable(CameraBinder owner, TaskCallback listener, int sessionId) {
		this.owner = owner;
		this.listener = listener;
		this.sessionId = sessionId;
	}
	
	@Override
	public void run() {
		listener.onFinish(sessionId);
	}
}
