package eu.chainfire.libdslr;

class DeleteObjectTask extends BinderResultTask {
    final CameraBinder binder;
	private final long objectHandle;

	DeleteObjectTask(CameraBinder owner, CameraBinder binder, CameraSessionThread state, long objectHandle) {
		super(owner, state);
        this.binder = binder;
		this.objectHandle = objectHandle;
	}
	
	@Override
	public Object compute(CameraSessionThread state) {
		// Boxed so the outcome fits BinderResultTask's Object result; callers read the boolean back.
		return new Boolean(state.device.deleteObject(objectHandle));
	}
}
