package eu.chainfire.libdslr;

class OpenConnectionRunnable implements Runnable {
	final CameraBinder owner;
	private final CameraSessionThread session;
	private final int mode;
	private final boolean flag;
	private final Object monitor;
	private final boolean[] done;
	OpenConnectionRunnable(CameraBinder owner, CameraSessionThread session, int mode, boolean flag, Object monitor, boolean[] done) {
		this.owner = owner;
		this.session = session;
		this.mode = mode;
		this.flag = flag;
		this.monitor = monitor;
		this.done = done;
	}
	/**
	 * done is set even when openConnection throws, so the polling loop in waitForConnection always
	 * ends.
	 */
	public void run() {
		try {
			session.openConnection(false, mode, flag);
		} catch (Exception e) {
		}
		synchronized(monitor) {
			done[0] = true;
		}
	}
}
