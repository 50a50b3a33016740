/*
 * Setting task that turns a requested frame rate into the camera's live-view interval in
 * milliseconds.
 */
package eu.chainfire.libdslr;

class SetFrameRateTask extends SettingTask {
    final CameraBinder binder;
	private final int code;


	SetFrameRateTask(CameraBinder owner, CameraBinder binder, CameraSessionThread state, int code) {
		super(owner, state);
        this.binder = binder;
		this.code = code;
	}
	
	@Override
	public void apply(CameraSessionThread state) {
		// frames per second to frame interval in ms
		if (code == 15) state.camera.liveViewIntervalMs = 66;
		// Only 15, 24 and 30 are mapped, and any other code leaves the interval unchanged; these
		// are the values GetFrameRateTask reads back.
		if (code == 24) state.camera.liveViewIntervalMs = 41;
		if (code == 30) state.camera.liveViewIntervalMs = 33;
	}
}
