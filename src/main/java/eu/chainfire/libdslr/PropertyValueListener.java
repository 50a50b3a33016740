package eu.chainfire.libdslr;

/**
 * Reports a camera property's code, value and number of allowed values for a session.
 */
public interface PropertyValueListener {
	public void onPropertyValue(int sessionId, long code, long value, int count);
}
