/*
 * Runnable that passes the owning session's id to an IntPredicate listener when run.
 */
package eu.chainfire.libdslr;

/**
 * Passes the session id to the listener.
 * 
 */
class NotifyConnectedTask implements Runnable {
    final CameraSessionThread owner;
	private final IntPredicate listener;

	NotifyConnectedTask(CameraSessionThread owner, IntPredicate listener) {
		this.owner = owner;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		// sessionId is read at run time, and the predicate's result is ignored.
		listener.test(owner.sessionId);
	}
}
