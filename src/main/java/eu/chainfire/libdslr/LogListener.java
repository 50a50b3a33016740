package eu.chainfire.libdslr;

/**
 * Attached to listening objects received from DeviceState
 */
public interface LogListener {
    /**
     * These overloads carry a reset, a transfer's progress, or its message for a handle.
     */
    public void onLog(int handle);
    public void onLog(int handle, int total, int progress);
    public void onLog(int handle, int total, String message);
}
