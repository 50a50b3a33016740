/*
 * Delivers one progress update to a transfer listener; total and progress are fixed when the task
 * is built.
 */
package eu.chainfire.libdslr;

class NotifyEventWithParamsTask implements Runnable {
	final TransferProgressCallback owner;
	private final TransferListener listener;
	private final int sessionId;
	private final int total;
	private final int progress;

	NotifyEventWithParamsTask(TransferProgressCallback owner, TransferListener listener, int sessionId, int total, int progress) {
		this.owner = owner;
		this.listener = listener;
		this.sessionId = sessionId;
		this.total = total;
		this.progress = progress;
	}
	
	@Override
	public void run() {
		// The closing flag comes from the owner's session at run time, not posting time, and
		// listener exceptions are swallowed so they do not reach the handler.
		try { listener.onProgress(sessionId, owner.owner.closing, total, progress); } catch (Exception e) { }
	}
}
