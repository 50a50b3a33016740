package eu.chainfire.libdslr;

/**
 * Receives the seconds elapsed in a bulb exposure for the identified session.
 */
public interface ExposureTimeListener {
	public void onExposureTime(int sessionId, int seconds);
}
