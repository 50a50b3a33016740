/*
 * Wraps one focus-area code in a task. Its compute passes the code to the camera's setFocusAreaBit
 * and returns that Boolean as the task result.
 */
package eu.chainfire.libdslr;

class SelectFocusAreaTask extends BinderResultTask {
	final CameraBinder owner;
	private final int code;
	SelectFocusAreaTask(CameraBinder owner, CameraSessionThread state, int code) {
		super(owner, state);
		this.owner = owner;
		this.code = code;
	}
	public Object compute(CameraSessionThread state) {
		return selectFocusArea(state);
	}
	/**
	 * compute returns this as the result that CameraBinder.selectFocusArea waits for.
	 */
	public Boolean selectFocusArea(CameraSessionThread state) {
		// The code is fixed at construction, so each compute sends the same value.
		return state.camera.setFocusAreaBit(code);
	}
}
