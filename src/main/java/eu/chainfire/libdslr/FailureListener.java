package eu.chainfire.libdslr;

/**
 * Failure Listener for display of errors
 */
public interface FailureListener {
    /**
     * Called when operation failed
     * 
     * @param handle Device handle
     */
    public void onFailure(int handle);
}
