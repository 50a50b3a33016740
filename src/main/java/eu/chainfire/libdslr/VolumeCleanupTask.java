package eu.chainfire.libdslr;

import java.io.File;

/**
 * In cached mode, wipes contents of location on the file system
 * <br>
 * Usually run in a Thread in order not to block activity launch
 */
class VolumeCleanupTask implements Runnable {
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
    VolumeCleanupTask(StorageVolume volume) {
        this.volume = volume;
    }


    /////////////////////////////////////////////////////////////////
    // METHODS: INTERFACE IMPLEMENTATION
    /////////////////////////////////////////////////////////////////

    /**
     * Executes cache cleanup
     */
    @Override
    public void run() {
        // Empties the volume folder but keeps it. This finishes before scanned is set, so
        // isScanned() returning true means the wipe is done.
        volume.deleteFiles(new File(volume.path), false);
        // Set under lockObj, the monitor isScanned() reads under.
        synchronized (volume.lockObj) {
            volume.scanned = true;
        }
    }
}
