/*
 * Setting task that registers a handler on the session and schedules screen-off and shutdown
 * deadlines, and may also detach callbacks and release camera bitmaps.
 */
package eu.chainfire.libdslr;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;

class RequestShutdownTask extends SettingTask {
    final CameraBinder binder;
	private final Handler listener;
	private final int timeout;
	private final Activity foregroundTarget;

	RequestShutdownTask(CameraBinder owner, CameraBinder binder, CameraSessionThread state, Handler listener, int timeout, Activity foregroundTarget) {
		super(owner, state);
        this.binder = binder;
		this.listener = listener;
		this.timeout = timeout;
		this.foregroundTarget = foregroundTarget;
	}
	
	@Override
	public void apply(CameraSessionThread state) {
		// The default shutdown deadline is 3000 ms from now, and the branch below can push it out.
		long newShutdownDeadline = SystemClock.uptimeMillis() + 3000L;
		state.addListener(0, listener, null);
		// Callbacks are cleared and bitmaps released only if the screen is kept on and this
		// handler is the current callback handler.
		if (state.keepScreenOn && (state.callbackHandler == listener)) {
			state.callbackHandler = null;
			state.callbackListener = null;
			if (timeout < 1) {
				// no timeout given, use the default delay
				state.offDeadline = SystemClock.uptimeMillis() + 2000L;
			} else {
				state.offDeadline = SystemClock.uptimeMillis() + timeout;
				// Example: a timeout of 5000 gives offDeadline now+5000 and shutdownDeadline
				// now+6000, so shutdown stays 1000 ms after screen-off, as in the 2000/3000
				// default.
				newShutdownDeadline = SystemClock.uptimeMillis() + 3000L + (timeout - 2000);
			}
			state.camera.releaseBitmaps();
		}
		state.shutdownDeadline = newShutdownDeadline;
		state.foregroundActivity = foregroundTarget;
	}
}
