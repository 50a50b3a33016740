package eu.chainfire.libdslr;

class SetIndexCommand extends SettingTask {
	final CameraBinder owner;
	private final int index;
	SetIndexCommand(CameraBinder owner, CameraSessionThread state, int index) {
		super(owner, state);
		this.owner = owner;
		this.index = index;
	}
	/**
	 * Queued by CameraBinder.setIndex; index goes to autoFocus.
	 */
	public void apply(CameraSessionThread state) {
		state.autoFocus(index);
	}
}
