package eu.chainfire.libdslr;

/**
 * Queued task that computes a result and wakes up threads waiting on it
 *
 */
abstract class BinderResultTask implements Runnable {
    final CameraBinder owner;
	CameraSessionThread state;
	public Object result;
	public boolean done;

	public BinderResultTask(CameraBinder owner, CameraSessionThread state) {
		this.owner = owner;
		this.result = null;
		this.done = false;
		
		this.state = state;
	}
	
	/** Subclasses override this to provide the return value */
	public abstract Object compute(CameraSessionThread state);
	
	/** Run by the queue thread */
	@Override
	public void run() {
		// compute runs outside the lock. If it throws, done stays false and no waiter is woken.
		Object r = compute(state);
		// result and done are written under the monitor, so a waiter holding it sees both
		// together.
		synchronized (this) {
			result = r;
			done = true;
			this.notifyAll();
		}
	}
}
