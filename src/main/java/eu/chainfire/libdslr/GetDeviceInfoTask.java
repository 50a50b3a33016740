package eu.chainfire.libdslr;

class GetDeviceInfoTask extends BinderResultTask {
    final CameraBinder binder;

	GetDeviceInfoTask(CameraBinder owner, CameraBinder binder, CameraSessionThread state) {
		super(owner, state);
        this.binder = binder;
	}
	
	@Override
	public Object compute(CameraSessionThread state) {
		// Result task returning state.device.getDeviceInfo() when the queue runs it.
		return state.device.getDeviceInfo();
	}
}
