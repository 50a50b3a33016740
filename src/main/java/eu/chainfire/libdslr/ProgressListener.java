package eu.chainfire.libdslr;

/**
 * Attached to listening objects received from DeviceState
 */
public interface ProgressListener {
    /**
     * Called to indicate progress for a specific content ID
     * 
     * @param contentId ID
     * @param progress Progress
     * @param progressMax Maximum progress
     */
    public void onProgress(int contentId, long progress, long progressMax);
}
