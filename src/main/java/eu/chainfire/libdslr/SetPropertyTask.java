/*
 * Writes a long value to a camera property on the session thread. The boxed success flag becomes
 * the result of CameraBinder.setProperty.
 */
package eu.chainfire.libdslr;

class SetPropertyTask extends BinderResultTask {
	final CameraBinder owner;
	private final int code;
	private final long value;
	SetPropertyTask(CameraBinder owner, CameraSessionThread state, int code, long value) {
		super(owner, state);
		this.owner = owner;
		this.code = code;
		this.value = value;
	}
	public Object compute(CameraSessionThread state) {
		final boolean result = state.camera.setPropertyLong(code, value);
		return new Boolean(result);
	}
}
