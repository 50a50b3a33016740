/*
 * Hands the preview rectangle to the camera's setFocusRect on the session thread.
 * CameraBinder.setPreviewRect queues it without waiting.
 */
package eu.chainfire.libdslr;

import android.graphics.Rect;

class SetRectCommand extends SettingTask {
	final CameraBinder owner;
	private final Rect rect;
	SetRectCommand(CameraBinder owner, CameraSessionThread state, Rect rect) {
		super(owner, state);
		this.owner = owner;
		this.rect = rect;
	}
	public void apply(CameraSessionThread state) {
		state.camera.setFocusRect(rect);
	}
}
