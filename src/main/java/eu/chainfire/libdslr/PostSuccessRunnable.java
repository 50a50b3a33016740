package eu.chainfire.libdslr;

class PostSuccessRunnable implements Runnable {
	final CameraBinder owner;
	private final TaskCallback listener;
	private final int index;
	PostSuccessRunnable(CameraBinder owner, TaskCallback listener, int index) {
		this.owner = owner;
		this.listener = listener;
		this.index = index;
	}
	/**
	 * Posted to the handler given to waitForConnection, so onConnected runs on that handler's thread.
	 */
	public void run() {
		listener.onConnected(index);
	}
}
