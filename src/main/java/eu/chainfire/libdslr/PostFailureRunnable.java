package eu.chainfire.libdslr;

class PostFailureRunnable implements Runnable {
	final CameraBinder owner;
	private final TaskCallback listener;
	private final int index;
	PostFailureRunnable(CameraBinder owner, TaskCallback listener, int index) {
		this.owner = owner;
		this.listener = listener;
		this.index = index;
	}
	/**
	 * Runs on the waitForConnection handler for sessions whose connection failed.
	 */
	public void run() {
		listener.onConnectFailed(index);
	}
}
