package eu.chainfire.libdslr;

class BytesBoolTask extends ResultTask2 {
	final CameraBinder owner;
	private final int code;
	private final byte[] bytes;
	private final int value;
	BytesBoolTask(CameraBinder owner, CameraSessionThread state, int code, byte[] bytes, int value) {
		super(owner, state);
		this.owner = owner;
		this.code = code;
		this.bytes = bytes;
		this.value = value;
	}
	/**
	 * bytes is held by reference, so caller changes made before the session thread runs this are
	 * seen.
	 */
	public Object compute(CameraSessionThread state) {
		final boolean result = state.camera.setPropertyBytes(code, bytes, value);
		return new Boolean(result);
	}
}
