/*
 * Setting task that holds a flag and an int, then passes both unchanged to the session's
 * captureImage when applied.
 */
package eu.chainfire.libdslr;

class CaptureCommand extends SettingTask {
	final CameraBinder owner;
	private final boolean flag;
	private final int value;
	CaptureCommand(CameraBinder owner, CameraSessionThread state, boolean flag, int value) {
		super(owner, state);
		this.owner = owner;
		this.flag = flag;
		this.value = value;
	}
	/**
	 * CameraBinder.capture(boolean) queues this with a value of 0.
	 */
	public void apply(CameraSessionThread state) {
		state.captureImage(flag, value);
	}
}
