/*
 * Predicate over a session id alone, returning true or false.
 */
package eu.chainfire.libdslr;

public interface IntPredicate {
	public boolean test(int sessionId);
}
