/*
 * Installs a frame listener and its handler on the session from the session thread.
 * CameraBinder.setCallback queues this and returns without waiting for it to run.
 */
package eu.chainfire.libdslr;

import android.os.Handler;

class SetCallbackCommand extends SettingTask {
	final CameraBinder owner;
	private final Handler handler;
	private final FrameListener listener;
	SetCallbackCommand(CameraBinder owner, CameraSessionThread state, Handler handler, FrameListener listener) {
		super(owner, state);
		this.owner = owner;
		this.handler = handler;
		this.listener = listener;
	}
	public void apply(CameraSessionThread state) {
		state.setCallbacks(handler, listener);
	}
}
