/*
 * Bundles a flag and an int for an IntFlagListener and calls onIntFlag with them and the session's
 * id when run.
 */
package eu.chainfire.libdslr;

class IntBoolRunnable implements Runnable {
	final CameraSessionThread session;
	private final IntFlagListener listener;
	private final boolean value;
	private final int property;
	
	IntBoolRunnable(final CameraSessionThread session, final IntFlagListener listener, final boolean value, final int property) {
		this.session = session;
		this.listener = listener;
		this.value = value;
		this.property = property;
	}

	@Override
	public void run() {
		// The boolean field goes in as the flag and the property field as the int value.
		listener.onIntFlag(session.sessionId, value, property);
	}
}
