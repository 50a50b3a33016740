/*
 * Writes a date to the camera on the session thread. It picks one of two sets of properties
 * depending on which ones the camera reports.
 */
package eu.chainfire.libdslr;

import java.util.Date;

class SetDateCommand extends BinderResultTask {
	final CameraBinder owner;
	private final Date date;
	SetDateCommand(CameraBinder owner, CameraSessionThread state, Date date) {
		super(owner, state);
		this.owner = owner;
		this.date = date;
	}
	public Object compute(CameraSessionThread state) {
		final boolean hasTimeSetting = state.camera.hasProperty(0xD17CL) && state.camera.hasProperty(0xD17EL) && state.camera.hasProperty(0xD17DL);
		// The three-property form is used only when all three properties exist. If any is missing,
		// the single local-time property is written instead.
		if (!hasTimeSetting) {
			state.camera.setPropertyLong(0xD113, EosCamera.localTimeSeconds(date));
		} else {
			state.camera.setPropertyLong(0xD17C, EosCamera.utcSeconds(date));
			state.camera.setPropertyBytes(0xD17D, EosCamera.encodeTimeZone(date));
			state.camera.setPropertyLong(0xD17E, EosCamera.daylightSavingFlag(date));
		}
		return null;
	}
}
