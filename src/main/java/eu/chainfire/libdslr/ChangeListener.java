package eu.chainfire.libdslr;

/**
 * Attached to listening objects received from DeviceState
 */
public interface ChangeListener {
    /**
     * Called when a value changed
     * 
     * @param property ID of the property changed
     * @param changed New state
     */
    public void onValueChanged(int property, boolean changed);
}
