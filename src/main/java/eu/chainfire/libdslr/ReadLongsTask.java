package eu.chainfire.libdslr;

class ReadLongsTask extends ResultTask2 {
	final CameraBinder owner;
	ReadLongsTask(CameraBinder owner, CameraSessionThread state) {
		super(owner, state);
		this.owner = owner;
	}
	public Object compute(CameraSessionThread state) {
		// Reads handles from the session's device; no device index is involved.
		final long[] result = state.device.getStorageIds();
		return result;
	}
}
