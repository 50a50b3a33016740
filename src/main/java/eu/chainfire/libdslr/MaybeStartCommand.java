package eu.chainfire.libdslr;

class MaybeStartCommand extends SettingTask {
	final CameraBinder owner;
	MaybeStartCommand(CameraBinder owner, CameraSessionThread state) {
		super(owner, state);
		this.owner = owner;
	}
	public void apply(CameraSessionThread state) {
		Settings obj = state.camera.getProperty(0x0000D108L);
		// Queued by CameraBinder.startCapture. Unlike AutoStartCommand, focusState is not checked.
		if (obj != null && obj.value != 3) {
			state.endHalfPress();
		}
	}
}
