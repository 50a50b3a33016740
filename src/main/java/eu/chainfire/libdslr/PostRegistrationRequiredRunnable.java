package eu.chainfire.libdslr;

/**
 * Passes the given value to the callback's onRegistrationRequired.
 */
class PostRegistrationRequiredRunnable implements Runnable {
    final CameraBinder owner;
	private final TaskCallback listener;
	private final int sessionId;

	/**
	 * The session id is fixed at construction, so onRegistrationRequired receives that value.
	 */
	PostRegistrationRequiredRunnable(CameraBinder owner, TaskCallback listener, int sessionId) {
		this.owner = owner;
		this.listener = listener;
		this.sessionId = sessionId;
	}
	
	@Override
	public void run() {
		listener.onRegistrationRequired(sessionId);
	}
}
