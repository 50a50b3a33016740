package eu.chainfire.libdslr;

class SetRangeCommand extends SettingTask {
	final CameraBinder owner;
	private final long min;
	private final long max;
	/**
	 * CameraBinder.setZoomPosition passes ints, which widen to long without any change in value.
	 */
	SetRangeCommand(CameraBinder owner, CameraSessionThread state, long min, long max) {
		super(owner, state);
		this.owner = owner;
		this.min = min;
		this.max = max;
	}
	public void apply(CameraSessionThread state) {
		state.camera.setZoomPosition(min, max);
	}
}
