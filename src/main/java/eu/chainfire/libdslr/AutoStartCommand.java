package eu.chainfire.libdslr;

class AutoStartCommand extends SettingTask {
	final CameraBinder owner;
	AutoStartCommand(CameraBinder owner, CameraSessionThread state) {
		super(owner, state);
		this.owner = owner;
	}
	public void apply(CameraSessionThread state) {
		Settings obj = state.camera.getProperty(0x0000D108L);
		// Queued by CameraBinder.stopCapture. Does nothing if the property is absent.
		if (obj != null && obj.value != 3 && state.focusState == 0) {
			state.beginHalfPress();
		}
	}
}
