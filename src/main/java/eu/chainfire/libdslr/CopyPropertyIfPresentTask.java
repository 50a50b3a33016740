package eu.chainfire.libdslr;

class CopyPropertyIfPresentTask extends BinderResultTask {
    final CameraBinder binder;
	private final long code;

	CopyPropertyIfPresentTask(CameraBinder owner, CameraBinder binder, CameraSessionThread state, long code) {
		super(owner, state);
        this.binder = binder;
		this.code = code;
	}
	
	@Override
	public Object compute(CameraSessionThread state) {	
		// Checks hasProperty first, so a code that is not held yields null and copyProperty is
		// never called.
		return (!state.camera.hasProperty(code) ? null : state.camera.copyProperty(code));
	}
}
