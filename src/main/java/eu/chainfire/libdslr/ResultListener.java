/*
 * Callbacks for a session's object result or a long value.
 */
package eu.chainfire.libdslr;

public interface ResultListener {
	public void onResult(int sessionId, ObjectInfo obj);
	public void onLongValue(int sessionId, long value);
}
