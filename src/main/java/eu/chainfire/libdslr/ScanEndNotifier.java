package eu.chainfire.libdslr;

/**
 * Reports progress (1, 1) to a listener
 */
class ScanEndNotifier implements Runnable {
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
    ScanEndNotifier(MediaCacheManager manager, OperationCallback listener) {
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
        // (1, 1) means handled equals total, so listeners that compare the two treat the operation
        // as complete.
        listener.onProgress(1, 1);
    }
}
