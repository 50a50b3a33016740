/*
 * Runs setZoom on the session's camera from the session thread. It boxes the boolean result so
 * CameraBinder.runTask can return it.
 */
package eu.chainfire.libdslr;

class IntBoolTask extends BinderResultTask {
	final CameraBinder owner;
	private final int code;
	IntBoolTask(CameraBinder owner, CameraSessionThread state, int code) {
		super(owner, state);
		this.owner = owner;
		this.code = code;
	}
	/**
	 * code arrives already truncated to int by CameraBinder.setZoom.
	 */
	public Object compute(CameraSessionThread state) {
		final boolean result = state.camera.setZoom(code);
		return new Boolean(result);
	}
}
