package eu.chainfire.libdslr;

class SetBoolCommand extends SettingTask {
	final CameraBinder owner;
	private final boolean flag;
	SetBoolCommand(CameraBinder owner, CameraSessionThread state, boolean flag) {
		super(owner, state);
		this.owner = owner;
		this.flag = flag;
	}
	/**
	 * Queued by setLiveViewPaused; no result reaches the caller.
	 */
	public void apply(CameraSessionThread state) {
		state.camera.setLiveViewPaused(flag);
	}
}
