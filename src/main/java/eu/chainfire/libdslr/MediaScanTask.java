package eu.chainfire.libdslr;

import android.media.MediaScannerConnection;

/**
 * Performs a media scan call for a single file
 */
class MediaScanTask implements Runnable {
    /////////////////////////////////////////////////////////////////
    // FIELDS
    /////////////////////////////////////////////////////////////////

    /** Top level manager */
    final MediaCacheManager manager;

    /** Absolute path to file to add to media store */
    private final String path;


    /////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    /////////////////////////////////////////////////////////////////

    /**
     * Constructor
     *
     * @param manager Top level manager
     * @param path Absolute path to file to add to media store
     */
    MediaScanTask(MediaCacheManager manager, String path) {
        this.manager = manager;
        this.path = path;
    }


    /////////////////////////////////////////////////////////////////
    // METHODS
    /////////////////////////////////////////////////////////////////

    @Override
    public void run() {
        try {
            // Null MIME types let the scanner infer the type from the file, and a null callback
            // means completion is never reported. Exceptions are dropped so a failed scan does not
            // end the thread running this task.
            MediaScannerConnection.scanFile(manager.context, new String[] { path }, null, null);
        } catch (Exception e) {
            // ignored
        }
    }
}
