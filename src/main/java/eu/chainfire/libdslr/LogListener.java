package eu.chainfire.libdslr;

/**
 * Attached to listening objects received from DeviceState
 */
public interface LogListener {
    /**
     * These overloads carry a reset, a phase's progress, or a message for a handle.
     */
    public void onLog(int handle);
    public void onLog(int handle, int phase, int progress);
    public void onLog(int handle, int message, String string);
}
