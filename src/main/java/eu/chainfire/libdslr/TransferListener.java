package eu.chainfire.libdslr;

/**
 * Transfer progress; every callback carries a flag that is set while a new file is stored.
 */
public interface TransferListener {
	public void onMessageReset(int sessionId, boolean storing);
	public void onProgress(int sessionId, boolean storing, int total, int progress);
	public void onMessage(int sessionId, boolean storing, int total, String message);
}
