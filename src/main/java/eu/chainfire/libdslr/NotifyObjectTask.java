package eu.chainfire.libdslr;

/**
 * Passes the session id, a flag and a state to the listener.
 *
 */
class NotifyObjectTask implements Runnable {
    final CameraSessionThread owner;
	private final ModeListener listener;
	private final boolean flag;
	private final FocusState state;

	NotifyObjectTask(CameraSessionThread owner, ModeListener listener, boolean flag, FocusState state) {
		this.owner = owner;
		this.listener = listener;
		this.flag = flag;
		this.state = state;
	}
	
	@Override
	public void run() {
		// flag and the state reference are fixed at construction; state is kept as given, not
		// copied.
		listener.onModeChanged(owner.sessionId, flag, state);
	}
}
