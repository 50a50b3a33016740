package eu.chainfire.libdslr;

class EndHalfPressCommand extends SettingTask {
	final CameraBinder owner;
	EndHalfPressCommand(CameraBinder owner, CameraSessionThread state) {
		super(owner, state);
		this.owner = owner;
	}
	public void apply(CameraSessionThread state) {
		Settings obj = state.camera.getProperty(0x0000D108L);
		// Queued by CameraBinder.endHalfPress. Unlike BeginHalfPressCommand, focusState is not checked.
		if (obj != null && obj.value != 3) {
			state.endHalfPress();
		}
	}
}
