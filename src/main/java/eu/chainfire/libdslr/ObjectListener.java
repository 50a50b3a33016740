package eu.chainfire.libdslr;

/**
 * Attached to listening objects received from DeviceState
 */
public interface ObjectListener {
    /**
     * Called when an object was removed from the camera
     * 
     * @param handle Device handle
     * @param objectHandle PTP object handle
     */
    public void onObjectRemoved(int handle, long objectHandle);
    
    /**
     * Called when an object was added on the camera
     * 
     * @param handle Device handle
     * @param objectInfo PTPObjectInfo structure containing object information
     */
    public void onObjectAdded(int handle, ObjectInfo objectInfo);
}
