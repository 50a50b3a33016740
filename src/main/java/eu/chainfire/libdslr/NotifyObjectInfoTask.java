/*
 * Hands one object info and the owning session's id to a result listener when run.
 */
package eu.chainfire.libdslr;

class NotifyObjectInfoTask implements Runnable {
    final CameraSessionThread owner;
	private final ResultListener listener;
	private final ObjectInfo info;

	NotifyObjectInfoTask(CameraSessionThread owner, ResultListener listener, ObjectInfo info) {
		this.owner = owner;
		this.listener = listener;
		this.info = info;
	}
	
	@Override
	public void run() {
		// sessionId is read at run time, and listener exceptions are not caught.
		listener.onResult(owner.sessionId, info);
	}
}
