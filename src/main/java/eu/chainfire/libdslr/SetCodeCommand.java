package eu.chainfire.libdslr;

class SetCodeCommand extends SettingTask {
	final CameraBinder owner;
	private final int code;
	SetCodeCommand(CameraBinder owner, CameraSessionThread state, int code) {
		super(owner, state);
		this.owner = owner;
		this.code = code;
	}
	/**
	 * Queued by CameraBinder.setValueInt, not by setCode.
	 */
	public void apply(CameraSessionThread state) {
		state.camera.driveLens(code);
	}
}
