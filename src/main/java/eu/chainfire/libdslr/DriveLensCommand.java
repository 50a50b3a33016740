/*
 * Setting task that drives the lens once, passing its stored code to the session camera's
 * driveLens when applied.
 */
package eu.chainfire.libdslr;

class DriveLensCommand extends SettingTask {
	final CameraBinder owner;
	private final int code;
	DriveLensCommand(CameraBinder owner, CameraSessionThread state, int code) {
		super(owner, state);
		this.owner = owner;
		this.code = code;
	}
	/**
	 * Queued by CameraBinder.driveLens.
	 */
	public void apply(CameraSessionThread state) {
		state.camera.driveLens(code);
	}
}
