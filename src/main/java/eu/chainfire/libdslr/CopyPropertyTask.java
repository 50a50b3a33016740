/*
 * Result task that copies one property from the session's camera by code; threads waiting on the
 * task get the copy through result once done is set.
 */
package eu.chainfire.libdslr;

class CopyPropertyTask extends BinderResultTask {
    final CameraBinder binder;
	private final long code;

	CopyPropertyTask(CameraBinder owner, CameraBinder binder, CameraSessionThread state, long code) {
		super(owner, state);
        this.binder = binder;
		this.code = code;
	}
	
	@Override
	public Object compute(CameraSessionThread state) {
		// Unlike CopyPropertyIfPresentTask, this calls copyProperty without first checking hasProperty.
		return state.camera.copyProperty(code);
	}
}
