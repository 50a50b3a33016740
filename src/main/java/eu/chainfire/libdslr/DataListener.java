package eu.chainfire.libdslr;

/**
 * Attached to listening objects received from DeviceState
 */
public interface DataListener {
    /**
     * Called when data was received in response to an event
     * 
     * @param handle Device handle
     * @param eventCode Code of the event
     * @param data Data received
     */
    public void onData(int handle, int eventCode, long[] data);
}
