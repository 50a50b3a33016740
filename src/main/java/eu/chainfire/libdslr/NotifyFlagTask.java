package eu.chainfire.libdslr;

/**
 * Passes the session id and a flag to the listener.
 *
 */
class NotifyFlagTask implements Runnable {
    final CameraSessionThread owner;
	private final BoolPredicate listener;
	private final boolean flag;
	

	NotifyFlagTask(CameraSessionThread owner, BoolPredicate listener, boolean flag) {
		this.owner = owner;
		this.listener = listener;
		this.flag = flag;
	}
	
	@Override
	public void run() {
		// flag is fixed when the task is built, but sessionId is read at run time. The result is
		// ignored.
		listener.test(owner.sessionId, flag);
	}
}
