package eu.chainfire.libdslr;

/**
 * Reports progress (0, value) to a listener
 */
class ProgressNotifier implements Runnable {
    /////////////////////////////////////////////////////////////////
    // FIELDS
    /////////////////////////////////////////////////////////////////

    /** Top level manager */
    final MediaCacheManager manager;

    /** Listener to call */
    private final OperationCallback listener;

    /** Current progress */
    private final int value;


    /////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    /////////////////////////////////////////////////////////////////

    /**
     * Constructor
     *
     * @param manager Top level manager
     * @param listener Listener to call
     * @param value Current progress
     */
    ProgressNotifier(MediaCacheManager manager, OperationCallback listener, int value) {
        this.manager = manager;
        this.listener = listener;
        this.value = value;
    }


    /////////////////////////////////////////////////////////////////
    // METHODS
    /////////////////////////////////////////////////////////////////

    /**
     * Notifies caller and return
     */
    @Override
    public void run() {
        // Always reports zero handled pieces with value as the total, so the listener sees (0,
        // value) before any piece has completed.
        listener.onProgress(0, value);
    }
}
