package eu.chainfire.libdslr;

/**
 * Transfer results; every callback carries a success flag with its data.
 */
public interface TransferListener {
	public void onFlag(int sessionId, boolean success);
	public void onIntPairReady(int sessionId, boolean success, int index1, int index2);
	public void onStringReady(int sessionId, boolean success, int index, String string);
}
