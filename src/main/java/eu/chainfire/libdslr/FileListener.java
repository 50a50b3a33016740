package eu.chainfire.libdslr;

/**
 * Attached to listening objects received from DeviceState
 */
public interface FileListener {
    /**
     * Called for file events
     * 
     * @param objectHandle Handle to the file/directory
     * @param fileSize Size of the file
     * @param filename File/directory name
     */
    public void onFileEvent(long objectHandle, long fileSize, String filename);
}
