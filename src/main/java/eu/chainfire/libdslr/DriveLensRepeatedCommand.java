package eu.chainfire.libdslr;

class DriveLensRepeatedCommand extends SettingTask {
	final CameraBinder owner;
	private final int value;
	private final int remaining;
	private final int intervalMs;
	DriveLensRepeatedCommand(CameraBinder owner, CameraSessionThread state, int value, int remaining, int intervalMs) {
		super(owner, state);
		this.owner = owner;
		this.value = value;
		this.remaining = remaining;
		this.intervalMs = intervalMs;
	}
	/**
	 * These writes run on the session thread, so code there never sees a partial update.
	 * lensDrivePending is set after all three values.
	 */
	public void apply(CameraSessionThread state) {
		state.lensDriveStep = value;
		state.lensDriveRemaining = remaining;
		state.lensDriveIntervalMs = intervalMs;
		state.lensDrivePending = true;
	}
}
