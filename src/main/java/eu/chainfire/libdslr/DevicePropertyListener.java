/*
 * Filters incoming data for code 0xC194 and hands that data's first value to the session's
 * device-property handler.
 */
package eu.chainfire.libdslr;

class DevicePropertyListener implements DataListener {
	
	final CameraSessionThread session;

	DevicePropertyListener(final CameraSessionThread session) {
		this.session = session;
	}

	@Override
	public void onData(final int sessionId, final int code, final long[] data) {
		if (code == 0xC194) {
			// Empty arrays are skipped; the cast keeps only the low 32 bits.
			if (data.length > 0) session.handleDevicePropertyValue((int) data[0]);
		}
	}
}
