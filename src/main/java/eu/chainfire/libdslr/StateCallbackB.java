package eu.chainfire.libdslr;

class StateCallbackB implements Runnable {
    final CameraBinder owner;
    private final TaskCallback listener;
	private final int sessionId;

	/**
	 * Posted to deliver onPrepare with the session id fixed at construction.
	 */
	StateCallbackB(CameraBinder owner, TaskCallback listener, int sessionId) {
		this.owner = owner;
        this.listener = listener;
		this.sessionId = sessionId;
	}
	
	@Override
	public void run() {
		listener.onPrepare(sessionId);
	}
}
