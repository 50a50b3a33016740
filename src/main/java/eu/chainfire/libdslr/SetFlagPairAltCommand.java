package eu.chainfire.libdslr;

class SetFlagPairAltCommand extends SettingTask {
	final CameraBinder owner;
	private final boolean first;
	private final boolean second;
	SetFlagPairAltCommand(CameraBinder owner, CameraSessionThread state, boolean first, boolean second) {
		super(owner, state);
		this.owner = owner;
		this.first = first;
		this.second = second;
	}
	/**
	 * Queued by setRemoteReleasePressed; first and second reach setRemoteReleasePressed in the same order.
	 */
	public void apply(CameraSessionThread state) {
		state.setRemoteReleasePressed(first, second);
	}
}
