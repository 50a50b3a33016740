package eu.chainfire.libdslr;

/**
 * Attached to listening objects received from DeviceState
 */
public interface DataListener {
    /**
     * Called when data was received in response to an event
     * 
     * @param property ID of the property where the data was received in response to
     * @param size Size of data
     * @param data Data received
     */
    public void onData(int property, int size, long[] data);
}
