package eu.chainfire.libdslr;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;

/**
 * MediaScannerConnection callback, calls the progress listener with
 * updates
 */
class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
    /////////////////////////////////////////////////////////////////
    // FIELDS
    /////////////////////////////////////////////////////////////////

    /** Top level manager */
    final MediaCacheManager manager;

    /** List of paths currently being media scanned */
    private final String[] paths;

    /** Number of files processed by media scanner, wrapped as array to be shared by reference */
    private final int[] scanCounts;

    /** Handler for callback thread */
    private final Handler handler;

    /** Progress listener to call */
    private final OperationCallback listener;

    /** Second value passed to the progress listener */
    private final int total;


    /////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    /////////////////////////////////////////////////////////////////

    /**
     * Constructor
     *
     * @param manager Top level manager
     * @param paths List of paths currently being media scanned
     * @param scanCounts Number of files processed by media scanner
     * @param handler Handler for callback thread
     * @param listener Progress listener to call
     * @param total Number of files to scan, the second value passed to the progress listener
     */
    MediaScanListener(MediaCacheManager manager, String[] paths, int[] scanCounts, Handler handler, OperationCallback listener, int total) {
        this.manager = manager;
        this.paths = paths;
        this.scanCounts = scanCounts;
        this.handler = handler;
        this.listener = listener;
        this.total = total;
    }


    /////////////////////////////////////////////////////////////////
    // METHODS
    /////////////////////////////////////////////////////////////////

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // scanCounts[0] still holds the count from before this callback, so it picks the entry of
        // paths in array order; the path argument is not used here.
        if (PtpDeviceDetector.debug) PtpDeviceDetector.log("[STORAGE] Added from media scanner: " + paths[scanCounts[0]]);
        // The array is shared, so every listener built with the same array advances one running
        // total.
        scanCounts[0] ++;
        if ((handler != null) && (listener != null)) {
            // Posted rather than called directly, so onProgress runs on the handler's thread. The
            // count is read now, so each post carries the total as of this callback. Without a
            // handler or listener the count still advances.
            handler.post(new ScanResultNotifier(this, listener, scanCounts[0], total));
        }
    }
}
