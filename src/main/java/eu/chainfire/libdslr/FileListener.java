package eu.chainfire.libdslr;

/**
 * Attached to listening objects received from DeviceState
 */
public interface FileListener {
    /**
     * Called for file events
     * 
     * @param type File event type
     * @param objectHandle Handle to the file/directory
     * @param filename File/directory name
     */
    public void onFileEvent(long type, long objectHandle, String filename);
}
