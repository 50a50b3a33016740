package eu.chainfire.libdslr;

class GetBoolTask extends ResultTask2 {
	final CameraBinder owner;
	private final int code;
	GetBoolTask(CameraBinder owner, CameraSessionThread state, int code) {
		super(owner, state);
		this.owner = owner;
		this.code = code;
	}
	public Object compute(CameraSessionThread state) {
		return getBool(state);
	}
	/**
	 * compute returns this as the result that CameraBinder.checkInt(int) waits for.
	 */
	public Boolean getBool(CameraSessionThread state) {
		return state.camera.setFocusAreaBit(code);
	}
}
