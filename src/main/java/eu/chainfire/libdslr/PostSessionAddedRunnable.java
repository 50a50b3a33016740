package eu.chainfire.libdslr;

class PostSessionAddedRunnable implements Runnable {
    final CameraBinder owner;
    private final TaskCallback listener;
	private final int sessionId;

	/**
	 * Posted to deliver onConnected with the session id fixed at construction.
	 */
	PostSessionAddedRunnable(CameraBinder owner, TaskCallback listener, int sessionId) {
		this.owner = owner;
        this.listener = listener;
		this.sessionId = sessionId;
	}
	
	@Override
	public void run() {
		listener.onConnected(sessionId);
	}
}
