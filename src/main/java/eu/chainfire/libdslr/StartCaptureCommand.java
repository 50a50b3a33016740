package eu.chainfire.libdslr;

class StartCaptureCommand extends SettingTask {
	final CameraBinder owner;
	StartCaptureCommand(CameraBinder owner, CameraSessionThread state) {
		super(owner, state);
		this.owner = owner;
	}
	/**
	 * Queued by sendStartCapture; the result of fetchLiveViewBrightness is discarded.
	 */
	public void apply(CameraSessionThread state) {
		state.camera.fetchLiveViewBrightness();
	}
}
