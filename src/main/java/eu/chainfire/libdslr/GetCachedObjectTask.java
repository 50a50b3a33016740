package eu.chainfire.libdslr;

class GetCachedObjectTask extends BinderResultTask {
    final CameraBinder binder;
	private final long objectHandle;

	GetCachedObjectTask(CameraBinder owner, CameraBinder binder, CameraSessionThread state, long objectHandle) {
		super(owner, state);
        this.binder = binder;
		this.objectHandle = objectHandle;
	}
	
	@Override
	public Object compute(CameraSessionThread state) {	
		// Checks hasObject first, so a handle that is not held yields null and getObject is never
		// called.
		return (!state.camera.hasProperty(objectHandle) ? null : state.camera.copyProperty(objectHandle));
	}
}
