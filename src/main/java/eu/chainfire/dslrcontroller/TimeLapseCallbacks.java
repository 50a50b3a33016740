package eu.chainfire.dslrcontroller;

import eu.chainfire.libdslr.ObjectInfo;

/**
 * The capture task calls onStart from onPreExecute, onStop at the end of the background run and
 * onFinish from onPostExecute. It passes remaining and waiting in milliseconds and rechargeSeconds
 * in whole seconds. onWaitingToStart gets remaining in seconds, and isCancelled is polled under
 * the context monitor.
 */
public interface TimeLapseCallbacks { // base callbacks interface for classes wishing to handles events when intervalometer is running
    /**
     * Allow adjusting the value restored after each shot
     * @param value - Value to restore
     * @return Value to use instead
     */
	long adjustRestoredValue(long value);

    /**
     * Called when intervalometer first starts
     */
	void onStart();

    /**
     * Called when intervalometer stops
     */
	void onStop();

    /**
     * Called when shooting is finished
     */
	void onFinish();

    /**
     * Called when intervalometer is waiting to start shooting
     * @param startTime Start time (hhmm)
     * @param remaining Remaining time in seconds
     */
	void onWaitingToStart(int startTime, int remaining);

    /**
     * Called when intervalometer is capturing a shot
     * @param shotNumber Number of current shot
     * @param shotCount Total shot count
     * @param remaining Approximate total time remaining when all shots finished
     * @param rechargeSeconds Strobe recharge time in seconds
     */
	void onCapturing(int shotNumber, int shotCount, int remaining, int rechargeSeconds);

    /**
     * Called when intervalometer is waiting before taking next shot
     * @param shotNumber Number of next shot
     * @param shotCount Total shot count
     * @param waiting Time to wait until next shot
     * @param remaining Approximate total time remaining when all shots finished
     * @param rechargeSeconds Strobe recharge time in seconds
     */
	void onWaiting(int shotNumber, int shotCount, int waiting, int remaining, int rechargeSeconds);
	
	/**
	 * Check if the intervalometer thinks it should be cancelled
	 */
	boolean isCancelled();

    /**
     * Called when a photo has been received from the camera
     * @param slot - Slot
     * @param info - Object info
     */
	void onFileReceived(int slot, ObjectInfo info);
}
