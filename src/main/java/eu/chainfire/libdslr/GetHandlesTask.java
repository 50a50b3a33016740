package eu.chainfire.libdslr;

/**
 * Result task whose value is device.getObjectHandles for the handle given at construction.
 */
class GetHandlesTask extends BinderResultTask {
    final CameraBinder binder;
	private final long objectHandle;

	GetHandlesTask(CameraBinder owner, CameraBinder binder, CameraSessionThread state, long objectHandle) {
		super(owner, state);
        this.binder = binder;
		this.objectHandle = objectHandle;
	}
	
	@Override
	public Object compute(CameraSessionThread state) {
		return state.device.getObjectHandles(objectHandle);
	}
}
