package eu.chainfire.libdslr;

class ReadyTask extends ResultTask2 {
	final CameraBinder owner;
	ReadyTask(CameraBinder owner, CameraSessionThread state) {
		super(owner, state);
		this.owner = owner;
	}
	/**
	 * CameraBinder.isReady blocks until triggerCapture returns.
	 */
	public Object compute(CameraSessionThread state) {
		final boolean result = state.camera.triggerCapture();
		return new Boolean(result);
	}
}
