package eu.chainfire.libdslr;

/**
 * Receives the progress of a file operation
 */
public interface OperationCallback {
    /////////////////////////////////////////////////////////////////
    // METHODS
    /////////////////////////////////////////////////////////////////

    /**
     * Called to report progress
     *
     * @param handled the requests number of handled data pieces
     * @param total The requested total of data pieces
     */
    void onProgress(int handled, int total);
}
