package eu.chainfire.libdslr;

/**
 * Notifies the calling listener of scan result progress
 */
class ScanResultNotifier implements Runnable {
    /////////////////////////////////////////////////////////////////
    // FIELDS
    /////////////////////////////////////////////////////////////////

    /** Callback class */
    final MediaScanListener owner;

    /** Listener to call */
    private final OperationCallback listener;

    /**
     * First parameter to listener
     */
    private final int first;

    /**
     * Second parameter to listener
     */
    private final int second;


    /////////////////////////////////////////////////////////////////
    // CONSTRUCTOR
    /////////////////////////////////////////////////////////////////

    /**
     * Constructor
     *
     * @param owner Callback class
     * @param listener Listener to call
     * @param first First parameter to listener
     * @param second Second parameter to listener
     */
    ScanResultNotifier(MediaScanListener owner, OperationCallback listener, int first, int second) {
        this.owner = owner;
        this.listener = listener;
        this.first = first;
        this.second = second;
    }


    /////////////////////////////////////////////////////////////////
    // METHODS
    /////////////////////////////////////////////////////////////////

    /**
     * Notifies caller after media scan result and return
     */
    @Override
    public void run() {
        // Passes first as handled and second as total, unchanged. MediaScanListener supplies its
        // running scan count as first and its total as second.
        listener.onProgress(first, second);
    }
}
