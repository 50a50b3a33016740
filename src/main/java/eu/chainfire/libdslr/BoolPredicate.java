/*
 * Predicate over a session id and a boolean value, returning a verdict.
 */
package eu.chainfire.libdslr;

public interface BoolPredicate {
	public boolean test(int sessionId, boolean value);
}
