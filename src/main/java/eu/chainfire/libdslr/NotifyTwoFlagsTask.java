/*
 * Passes the owning session's id and two flags fixed at construction to a flags listener when run.
 */
package eu.chainfire.libdslr;

class NotifyTwoFlagsTask implements Runnable {
    final CameraSessionThread owner;
	private final FlagsListener listener;
	private final boolean flag1;
	private final boolean flag2;
	

	NotifyTwoFlagsTask(CameraSessionThread owner, FlagsListener listener, boolean flag1, boolean flag2) {
		this.owner = owner;
		this.listener = listener;
		this.flag1 = flag1;
		this.flag2 = flag2;
	}
	
	@Override
	public void run() {
		// Unlike the transfer notify tasks, listener exceptions are not caught here.
		listener.onFlagsChanged(owner.sessionId, flag1, flag2);
	}
}
