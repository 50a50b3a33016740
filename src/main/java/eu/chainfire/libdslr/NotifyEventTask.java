/*
 * Delivers a reset event to one transfer listener, on the handler it was posted to.
 */
package eu.chainfire.libdslr;

class NotifyEventTask implements Runnable {
	final TransferProgressCallback owner;
	private final TransferListener listener;
	private final int sessionId;
	
	NotifyEventTask(TransferProgressCallback owner, TransferListener listener, int sessionId) {
		this.owner = owner;
		this.listener = listener;
		this.sessionId = sessionId;
	}
	
	@Override
	public void run() {
		// closing is read when this runs, and any exception from the listener is caught and
		// dropped.
		try { listener.onMessageReset(sessionId, owner.owner.closing); } catch (Exception e) { }
	}
}
