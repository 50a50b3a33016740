/*
 * Setting task that stores the given LevelSetting as the camera's live-view mode when the queue
 * runs it.
 */
package eu.chainfire.libdslr;

class SetLevelSettingTask extends SettingTask {
    final CameraBinder binder;
	private final LevelSetting lv;


	SetLevelSettingTask(CameraBinder owner, CameraBinder binder, CameraSessionThread state, LevelSetting lv) {
		super(owner, state);
        this.binder = binder;
		this.lv = lv;
	}
	
	@Override
	public void apply(CameraSessionThread state) {
		state.camera.liveViewMode = lv;
	}
}
