/*
 * Returns a stream for reading from the given byte offset.
 */
package eu.chainfire.dslrcontroller;

import java.io.InputStream;

public interface StreamOpener {
	public InputStream openAt(InputStream stream, long position);
}
