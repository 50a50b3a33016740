/*
 * Holds a property code, value and timeout. When computed, it passes them to the camera's timed
 * setPropertyLong and returns the outcome as the task result.
 */
package eu.chainfire.libdslr;

class SetPropertyTimeoutTask extends BinderResultTask {
	final CameraBinder owner;
	private final int code;
	private final long value;
	private final int timeout;
	SetPropertyTimeoutTask(CameraBinder owner, CameraSessionThread state, int code, long value, int timeout) {
		super(owner, state);
		this.owner = owner;
		this.code = code;
		this.value = value;
		this.timeout = timeout;
	}
	public Object compute(CameraSessionThread state) {
		// Argument order matches CameraBinder.setProperty(long, long, int): property, value,
		// timeout.
		final boolean result = state.camera.setPropertyLong(code, value, timeout);
		// The boolean is boxed because compute returns Object.
		return new Boolean(result);
	}
}
