/*
 * Setting task that holds a bulb duration in milliseconds and, when applied on the session, starts
 * a bulb capture with it.
 */
package eu.chainfire.libdslr;

class CaptureBulbCommand extends SettingTask {
	final CameraBinder owner;
	private final int durationMs;
	CaptureBulbCommand(CameraBinder owner, CameraSessionThread state, int durationMs) {
		super(owner, state);
		this.owner = owner;
		this.durationMs = durationMs;
	}
	/**
	 * Queued by CameraBinder.captureBulb; durationMs goes to captureBulb.
	 */
	public void apply(CameraSessionThread state) {
		state.captureBulb(durationMs);
	}
}
