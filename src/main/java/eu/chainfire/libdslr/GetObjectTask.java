package eu.chainfire.libdslr;

class GetObjectTask extends BinderResultTask {
    final CameraBinder binder;
	private final long objectHandle;

	GetObjectTask(CameraBinder owner, CameraBinder binder, CameraSessionThread state, long objectHandle) {
		super(owner, state);
        this.binder = binder;
		this.objectHandle = objectHandle;
	}
	
	@Override
	public Object compute(CameraSessionThread state) {
		// Unlike GetCachedObjectTask, this calls getObject without first checking hasObject.
		return state.camera.copyProperty(objectHandle);
	}
}
