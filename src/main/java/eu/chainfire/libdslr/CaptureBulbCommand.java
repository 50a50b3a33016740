package eu.chainfire.libdslr;

class CaptureBulbCommand extends SettingTask {
	final CameraBinder owner;
	private final int index;
	CaptureBulbCommand(CameraBinder owner, CameraSessionThread state, int index) {
		super(owner, state);
		this.owner = owner;
		this.index = index;
	}
	/**
	 * Queued by CameraBinder.captureBulb; index goes to captureBulb.
	 */
	public void apply(CameraSessionThread state) {
		state.captureBulb(index);
	}
}
