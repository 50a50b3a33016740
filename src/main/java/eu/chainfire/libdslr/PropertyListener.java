package eu.chainfire.libdslr;

/**
 * Attached to listening objects received from DeviceState
 */
public interface PropertyListener {
    /**
     * Called when a property has changed value
     * 
     * @param property The PTP property that has changed
     * @param value The property value
     */
    public void onPropertyChanged(int property, long value);
    
    /**
     * Called when an object property has changed value
     * 
     * @param handle PTP object handle
     * @param objectInfo PTPObjectInfo structure containing object information
     */
    public void onPropertyChanged(int handle, ObjectInfo objectInfo);
}
