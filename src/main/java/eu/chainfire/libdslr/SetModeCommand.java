/*
 * Passes a batch-mode flag to the session's camera on the session thread. No outcome is reported
 * back to the caller.
 */
package eu.chainfire.libdslr;

class SetModeCommand extends SettingTask {
	final CameraBinder owner;
	private final boolean flag;
	SetModeCommand(CameraBinder owner, CameraSessionThread state, boolean flag) {
		super(owner, state);
		this.owner = owner;
		this.flag = flag;
	}
	/**
	 * Queued by CameraBinder.setBatchMode, which returns before this runs.
	 */
	public void apply(CameraSessionThread state) {
		state.camera.setBatchMode(flag);
	}
}
