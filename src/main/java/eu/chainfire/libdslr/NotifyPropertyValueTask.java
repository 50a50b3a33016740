package eu.chainfire.libdslr;

/**
 * Passes the session id, a property code, its value and a count to the listener.
 *
 */
class NotifyPropertyValueTask implements Runnable {
    final CameraSessionThread owner;
	private final long code;
	private final long value;
	private final int count;
	private final PropertyValueListener listener;

	NotifyPropertyValueTask(CameraSessionThread owner, PropertyValueListener listener, long code, long value, int count) {
		this.owner = owner;
		this.listener = listener;
		this.code = code;
		this.value = value;
		this.count = count;
	}
	
	@Override
	public void run() {
		// code, value and count are fixed at construction, while sessionId is read when this
		// runs.
		listener.onPropertyValue(owner.sessionId, code, value, count);
	}
}
