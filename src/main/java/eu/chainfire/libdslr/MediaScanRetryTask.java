package eu.chainfire.libdslr;

import android.media.MediaScannerConnection;

/**
 * Performs a media scan call for a single file
 */
class MediaScanRetryTask implements Runnable {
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
    MediaScanRetryTask(MediaCacheManager manager, String path) {
        this.manager = manager;
        this.path = path;
    }


    /////////////////////////////////////////////////////////////////
    // METHODS
    /////////////////////////////////////////////////////////////////

    @Override
    public void run() {
        try {
            // Same call as MediaScanTask: no MIME types and no completion callback. Any exception
            // is dropped so the running thread carries on.
            MediaScannerConnection.scanFile(manager.context, new String[] { path }, null, null);
        } catch (Exception e) {
            // ignored
        }
    }
}
