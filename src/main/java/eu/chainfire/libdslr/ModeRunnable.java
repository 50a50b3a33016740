/*
 * Switches a session to a new connection mode when run, then calls refresh(false) on it.
 */
package eu.chainfire.libdslr;

class ModeRunnable implements Runnable {
	final CameraSessionThread session;
	private final ConnectionMode mode;

	ModeRunnable(final CameraSessionThread session, final ConnectionMode mode) {
		this.session = session;
		this.mode = mode;
	}

	@Override
	public void run() {
		session.connectionMode = mode;
		session.refresh(false);
	}
}
