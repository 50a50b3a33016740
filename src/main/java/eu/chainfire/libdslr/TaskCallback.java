package eu.chainfire.libdslr;

/**
 * Task state callbacks, each receiving the session id.
 */
public interface TaskCallback {
	/**
	 * Delivered through posted runnables such as PostSessionAddedRunnable and PostRegistrationRequiredRunnable.
	 */
	void onConnectFailed(int sessionId);
	void onConnected(int sessionId);
	void onRegistrationRequired(int sessionId);
}
