/*
 * Writes a byte array to a camera property, with a timeout, on the session thread. It boxes the
 * camera's success flag for CameraBinder.runTask; code was already truncated to int by
 * setProperty.
 */
package eu.chainfire.libdslr;

class SetPropertyBytesTask extends BinderResultTask {
	final CameraBinder owner;
	private final int code;
	private final byte[] bytes;
	private final int timeout;
	SetPropertyBytesTask(CameraBinder owner, CameraSessionThread state, int code, byte[] bytes, int timeout) {
		super(owner, state);
		this.owner = owner;
		this.code = code;
		this.bytes = bytes;
		this.timeout = timeout;
	}
	public Object compute(CameraSessionThread state) {
		final boolean result = state.camera.setPropertyBytes(code, bytes, timeout);
		return new Boolean(result);
	}
}
