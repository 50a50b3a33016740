package eu.chainfire.libdslr;

class CommandBoolTask extends ResultTask2 {
	final CameraBinder owner;
	private final LevelSetting msg;
	CommandBoolTask(CameraBinder owner, CameraSessionThread state, LevelSetting msg) {
		super(owner, state);
		this.owner = owner;
		this.msg = msg;
	}
	/**
	 * Blocking result for CameraBinder.isSupported, taken from switchLiveView.
	 */
	public Object compute(CameraSessionThread state) {
		final boolean result = state.camera.switchLiveView(msg);
		return new Boolean(result);
	}
}
