/*
 * Setting task that stores the given flag as the camera's preferQualityOverSpeed; with no camera,
 * SettingTask.run catches the NullPointerException.
 */
package eu.chainfire.libdslr;

class SetEnabledTask extends SettingTask {
    final CameraBinder binder;
	private final boolean enabled;


	SetEnabledTask(CameraBinder owner, CameraBinder binder, CameraSessionThread state, boolean enabled) {
		super(owner, state);
        this.binder = binder;
		this.enabled = enabled;
	}
	
	@Override
	public void apply(CameraSessionThread state) {
		state.camera.preferQualityOverSpeed = enabled;
	}
}
