/*
 * Builds a capability bit mask from three objects read from the session's camera, run on the
 * session thread for CameraBinder.getCapabilities.
 */
package eu.chainfire.libdslr;

class CapabilityTask extends BinderResultTask {
	final CameraBinder owner;
	CapabilityTask(CameraBinder owner, CameraSessionThread state) {
		super(owner, state);
		this.owner = owner;
	}
	public Object compute(CameraSessionThread state) {
		// bit mask: 2, 4 and 8 for each supported feature
		long result = 0;
		if (state.camera != null) {
			SampleBuffer obj0 = state.camera.getObject(4, 0x0701);
			if (obj0 != null && obj0.values.length > 0 && obj0.values[0] != 0) {
				result += 2;
			}
			obj0 = state.camera.getObject(4, 0x0702);
			if (obj0 != null && obj0.values.length > 0 && obj0.values[0] != 0) {
				result += 4;
			}
			obj0 = state.camera.getObject(4, 0x070C);
			// Needs at least four values, and passes when index 1 or index 3 is non-zero. For
			// example, if only the last two checks pass, the result is 4 + 8 = 12.
			if (obj0 != null && obj0.values.length > 3 && ((obj0.values[1] != 0) || (obj0.values[3] != 0))) {
				result += 8;
			}
		}
		return new Long(result);
	}
}
