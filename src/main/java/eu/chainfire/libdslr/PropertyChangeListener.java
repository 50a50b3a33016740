package eu.chainfire.libdslr;

/**
 * Attached to listening objects received from DeviceState
 */
public interface PropertyChangeListener {
    /**
     * Called when a property has changed value
     * 
     * @param handle Device handle
     * @param property The PTP property that has changed
     * @param value The property value
     */
    public void onPropertyChanged(int handle, long property, long value);
}
