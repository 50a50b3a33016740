package eu.chainfire.libdslr;

class IntLongBoolTask extends ResultTask2 {
	final CameraBinder owner;
	private final int code;
	private final long value;
	private final int index;
	IntLongBoolTask(CameraBinder owner, CameraSessionThread state, int code, long value, int index) {
		super(owner, state);
		this.owner = owner;
		this.code = code;
		this.value = value;
		this.index = index;
	}
	public Object compute(CameraSessionThread state) {
		// Argument order matches CameraBinder.checkInt(long, long, int): objectId1, objectId2,
		// value.
		final boolean result = state.camera.setPropertyLong(code, value, index);
		return new Boolean(result);
	}
}
