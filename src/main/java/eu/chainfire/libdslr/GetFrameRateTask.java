/*
 * Reports the session camera's live-view frame rate, boxed as an Integer, as the result of a task
 * run on the queue thread.
 */
package eu.chainfire.libdslr;

class GetFrameRateTask extends BinderResultTask {
    final CameraBinder binder;

	GetFrameRateTask(CameraBinder owner, CameraBinder binder, CameraSessionThread state) {
		super(owner, state);
        this.binder = binder;
	}
	
	@Override
	public Object compute(CameraSessionThread state) {
		// frame interval in ms to frames per second
		int f = 0;
		// With no camera, or an interval other than 66, 41 or 33 ms, the result stays 0.
		if (state.camera != null) {
			if (state.camera.liveViewIntervalMs == 66) f = 15;
			if (state.camera.liveViewIntervalMs == 41) f = 24;
			if (state.camera.liveViewIntervalMs == 33) f = 30;
		}
		return new Integer(f);
	}
}
