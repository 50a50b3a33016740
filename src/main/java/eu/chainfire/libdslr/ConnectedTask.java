/*
 * Answers isConnected on the session thread: true exactly when the session's camera is non-null.
 */
package eu.chainfire.libdslr;

class ConnectedTask extends BinderResultTask {
	final CameraBinder owner;
	ConnectedTask(CameraBinder owner, CameraSessionThread state) {
		super(owner, state);
		this.owner = owner;
	}
	public Object compute(CameraSessionThread state) {
		return new Boolean(state.camera != null);
	}
}
