package eu.chainfire.libdslr;

/**
 * Scans contents of direct mode location
 * <br>
 * Usually run in a Thread in order not to block activity launch
 */
class VolumeScanTask implements Runnable {
    /////////////////////////////////////////////////////////////////
    // FIELDS
    /////////////////////////////////////////////////////////////////

    /** Location to work on */
    final StorageVolume volume;


    /////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    /////////////////////////////////////////////////////////////////

    /**
     * Constructor
     *
     * @param volume Location to work on
     */
    VolumeScanTask(StorageVolume volume) {
        this.volume = volume;
    }


    /////////////////////////////////////////////////////////////////
    // METHODS: INTERFACE IMPLEMENTATION
    /////////////////////////////////////////////////////////////////

    /**
     * Executes scan
     */
    @Override
    public void run() {
        // scanned becomes true even when nothing was found. If scan() throws, the flag stays false
        // and the thread ends.
        volume.scan();
        synchronized (volume.lockObj) {
            volume.scanned = true;
        }
    }
}
