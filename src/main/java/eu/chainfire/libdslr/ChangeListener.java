package eu.chainfire.libdslr;

/**
 * Attached to listening objects received from DeviceState
 */
public interface ChangeListener {
    /**
     * Called when a value changed
     * 
     * @param handle Device handle
     * @param changed New state
     */
    public void onValueChanged(int handle, boolean changed);
}
