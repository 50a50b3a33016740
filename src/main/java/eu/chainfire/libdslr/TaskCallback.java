package eu.chainfire.libdslr;

/**
 * Task state callbacks, each receiving the session id.
 */
public interface TaskCallback {
	/**
	 * Delivered through posted runnables such as PostSessionAddedRunnable and PostBusyRunnable.
	 */
	void onCancel(int sessionId);
	void onPrepare(int sessionId);
	void onFinish(int sessionId);
}
