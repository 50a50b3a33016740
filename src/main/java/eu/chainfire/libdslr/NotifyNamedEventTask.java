/*
 * Delivers a named message and its total, fixed at posting, to one transfer listener.
 */
package eu.chainfire.libdslr;

class NotifyNamedEventTask implements Runnable {
	final TransferProgressCallback owner;
	private final TransferListener listener;
	private final int sessionId;
	private final int total;
	private final String name;

	NotifyNamedEventTask(TransferProgressCallback owner, TransferListener listener, int sessionId, int total, String name) {
		this.owner = owner;
		this.listener = listener;
		this.sessionId = sessionId;
		this.total = total;
		this.name = name;
	}
	
	@Override
	public void run() {
		// The session's closing flag is read when this runs; any exception from the listener is
		// caught and ignored.
		try { listener.onMessage(sessionId, owner.owner.closing, total, name); } catch (Exception e) { }
	}
}
