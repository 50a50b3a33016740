/*
 * Passes the stored level setting to the camera held by the session state given to compute, and
 * returns the camera's true or false answer boxed as the task's result.
 */
package eu.chainfire.libdslr;

class SwitchLiveViewTask extends BinderResultTask {
	final CameraBinder owner;
	private final LevelSetting msg;
	SwitchLiveViewTask(CameraBinder owner, CameraSessionThread state, LevelSetting msg) {
		super(owner, state);
		this.owner = owner;
		this.msg = msg;
	}
	/**
	 * Blocking result for CameraBinder.switchLiveView, taken from the camera's switchLiveView.
	 */
	public Object compute(CameraSessionThread state) {
		final boolean result = state.camera.switchLiveView(msg);
		return new Boolean(result);
	}
}
