package eu.chainfire.libdslr;

class NotifyEventTask implements Runnable {
	final TransferProgressCallback owner;
	private final TransferListener listener;
	private final int code;
	
	NotifyEventTask(TransferProgressCallback owner, TransferListener listener, int code) {
		this.owner = owner;
		this.listener = listener;
		this.code = code;
	}
	
	@Override
	public void run() {
		// closing is read when this runs, and any listener exception is discarded.
		try { listener.onMessageReset(code, owner.owner.closing); } catch (Exception e) { }
	}
}
