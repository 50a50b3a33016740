package eu.chainfire.libdslr;

class GetStorageIdsTask extends BinderResultTask {
	final CameraBinder owner;
	GetStorageIdsTask(CameraBinder owner, CameraSessionThread state) {
		super(owner, state);
		this.owner = owner;
	}
	public Object compute(CameraSessionThread state) {
		// Reads handles from the session's device; no device index is involved.
		final long[] result = state.device.getStorageIds();
		return result;
	}
}
