package eu.chainfire.libdslr;

/**
 * Reports progress (0, 1) to a listener
 */
class ScanStartNotifier implements Runnable {
    /////////////////////////////////////////////////////////////////
    // FIELDS
    /////////////////////////////////////////////////////////////////

    /** Top level manager */
    final MediaCacheManager manager;

    /** Listener to call */
    private final OperationCallback listener;


    /////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    /////////////////////////////////////////////////////////////////

    /**
     * Constructor
     *
     * @param manager Top level manager
     * @param listener Listener to call
     */
    ScanStartNotifier(MediaCacheManager manager, OperationCallback listener) {
        this.manager = manager;
        this.listener = listener;
    }


    /////////////////////////////////////////////////////////////////
    // METHODS
    /////////////////////////////////////////////////////////////////

    /**
     * Notifies caller and return
     */
    @Override
    public void run() {
        // (0, 1) means nothing handled out of one piece, so a listener can show a scan as started
        // before any per-file progress exists.
        listener.onProgress(0, 1);
    }
}
