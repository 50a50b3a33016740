package eu.chainfire.libdslr;

/**
 * Receives a single int value for the identified session.
 */
public interface IntPairListener {
	public void onIntPair(int sessionId, int value);
}
