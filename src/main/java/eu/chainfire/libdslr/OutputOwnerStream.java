/*
 * Base class for output streams that report progress and keep their PipedStreamTask as owner.
 */
package eu.chainfire.libdslr;

import java.io.OutputStream;

abstract class OutputOwnerStream extends OutputStream implements ProgressReporter {
	final PipedStreamTask owner;
	OutputOwnerStream(PipedStreamTask owner) {
		this.owner = owner;
	}
}
