/*
 * Asks the camera held by the session state given to compute to autofocus, and returns its true or
 * false answer boxed as the task's result.
 */
package eu.chainfire.libdslr;

class TriggerAutoFocusTask extends BinderResultTask {
	final CameraBinder owner;
	TriggerAutoFocusTask(CameraBinder owner, CameraSessionThread state) {
		super(owner, state);
		this.owner = owner;
	}
	/**
	 * CameraBinder.triggerAutoFocus blocks until the camera's triggerAutoFocus returns.
	 */
	public Object compute(CameraSessionThread state) {
		final boolean result = state.camera.triggerAutoFocus();
		return new Boolean(result);
	}
}
