package eu.chainfire.libdslr;

class NotifyNamedEventTask implements Runnable {
	final TransferProgressCallback owner;
	private final TransferListener listener;
	private final int code;
	private final int param;
	private final String name;

	NotifyNamedEventTask(TransferProgressCallback owner, TransferListener listener, int code, int param, String name) {
		this.owner = owner;
		this.listener = listener;
		this.code = code;
		this.param = param;
		this.name = name;
	}
	
	@Override
	public void run() {
		// closing is read when this runs, not when it was posted. Any exception from the listener
		// is discarded.
		try { listener.onMessage(code, owner.owner.closing, param, name); } catch (Exception e) { }
	}
}
