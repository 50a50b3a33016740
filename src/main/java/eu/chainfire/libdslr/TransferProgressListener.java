package eu.chainfire.libdslr;

/**
 * Attached to listening objects received from DeviceState
 */
public interface TransferProgressListener {
    /**
     * Called when a transfer ends, for its progress, and with its message when it starts.
     */
    public void onMessageReset(int handle);
    public void onProgress(int handle, int total, int progress);
    public void onMessage(int handle, int total, String message);
}
