/*
 * Setting task that replaces the session camera's bitmap config on the queue thread; with no
 * camera, SettingTask.run catches the NullPointerException.
 */
package eu.chainfire.libdslr;

import android.graphics.Bitmap;

class SetBitmapConfigCommand extends SettingTask {
    final CameraBinder binder;
	private final Bitmap.Config config;

	SetBitmapConfigCommand(CameraBinder owner, CameraBinder binder, CameraSessionThread state, Bitmap.Config config) {
		super(owner, state);
        this.binder = binder;
		this.config = config;
	}
	
	@Override
	public void apply(CameraSessionThread state) {
		state.camera.bitmapConfig = config;
	}
}
