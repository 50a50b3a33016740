package eu.chainfire.libdslr;

class RefreshCommand extends SettingTask {
	final CameraBinder owner;
	RefreshCommand(CameraBinder owner, CameraSessionThread state) {
		super(owner, state);
		this.owner = owner;
	}
	/**
	 * Queued by CameraBinder.clearCallback; it clears the session callbacks.
	 */
	public void apply(CameraSessionThread state) {
		state.clearCallbacks();
	}
}
