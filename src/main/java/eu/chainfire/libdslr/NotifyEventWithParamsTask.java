package eu.chainfire.libdslr;

class NotifyEventWithParamsTask implements Runnable {
	final TransferProgressCallback owner;
	private final TransferListener listener;
	private final int code;
	private final int param1;
	private final int param2;

	NotifyEventWithParamsTask(TransferProgressCallback owner, TransferListener listener, int code, int param1, int param2) {
		this.owner = owner;
		this.listener = listener;
		this.code = code;
		this.param1 = param1;
		this.param2 = param2;
	}
	
	@Override
	public void run() {
		// Both params are fixed at construction, but closing is read at run time. Listener
		// exceptions are swallowed.
		try { listener.onProgress(code, owner.owner.closing, param1, param2); } catch (Exception e) { }
	}
}
