package eu.chainfire.libdslr;

class SetZoomPositionCommand extends SettingTask {
	final CameraBinder owner;
	private final long x;
	private final long y;
	/**
	 * CameraBinder.setZoomPosition passes ints, which widen to long without any change in value.
	 */
	SetZoomPositionCommand(CameraBinder owner, CameraSessionThread state, long x, long y) {
		super(owner, state);
		this.owner = owner;
		this.x = x;
		this.y = y;
	}
	public void apply(CameraSessionThread state) {
		state.camera.setZoomPosition(x, y);
	}
}
