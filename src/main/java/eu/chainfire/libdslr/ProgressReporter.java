package eu.chainfire.libdslr;

/**
 * Interface to be implemented by streams which can report the progress of writing data to them
 */
public interface ProgressReporter {
	/**
	 * Called to report the progress of data written to the stream
	 * @param value Number of bytes written
	 */
	public void reportProgress(long value);
}
