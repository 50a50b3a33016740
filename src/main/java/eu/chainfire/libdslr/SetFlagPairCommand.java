package eu.chainfire.libdslr;

class SetFlagPairCommand extends SettingTask {
	final CameraBinder owner;
	private final boolean first;
	private final boolean second;
	SetFlagPairCommand(CameraBinder owner, CameraSessionThread state, boolean first, boolean second) {
		super(owner, state);
		this.owner = owner;
		this.first = first;
		this.second = second;
	}
	/**
	 * Queued by setShutterPressed; first and second reach setShutterPressed in the same order.
	 */
	public void apply(CameraSessionThread state) {
		state.setShutterPressed(first, second);
	}
}
