package eu.chainfire.libdslr;

class BeginHalfPressCommand extends SettingTask {
	final CameraBinder owner;
	BeginHalfPressCommand(CameraBinder owner, CameraSessionThread state) {
		super(owner, state);
		this.owner = owner;
	}
	public void apply(CameraSessionThread state) {
		Settings obj = state.camera.getProperty(0x0000D108L);
		// Queued by CameraBinder.beginHalfPress. Does nothing if the property is absent.
		if (obj != null && obj.value != 3 && state.focusState == 0) {
			state.beginHalfPress();
		}
	}
}
