package eu.chainfire.libdslr;

/**
 * Reports elapsed millis, interval and shot count for a session.
 */
public interface TimingListener {
	public void onTiming(int sessionId, long millis, long interval, int shots);
}
