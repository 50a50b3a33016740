/*
 * Output stream that copies every write, flush and close to two streams and forwards progress
 * reports to whichever of them implements ProgressReporter. Each operation is tried on both
 * streams even when the first throws, and an exception is rethrown only after both attempts.
 */
package eu.chainfire.libdslr;

import java.io.IOException;
import java.io.OutputStream;

/**
 * TeeOutputStream combines two OutputStreams into one, relaying all writes to both destinations
 * Progress reports are relayed to each destination that implements ProgressReporter
 */
public class TeeOutputStream extends OutputStream implements ProgressReporter {
	private final OutputStream _first;
	private final OutputStream _second;
	
	public TeeOutputStream(OutputStream first, OutputStream second) {
		_first = first;
		_second = second;
	}

	@Override
	public void reportProgress(long bytes) {
		if (_first instanceof ProgressReporter) ((ProgressReporter)_first).reportProgress(bytes);
		if (_second instanceof ProgressReporter) ((ProgressReporter)_second).reportProgress(bytes);
	}

	@Override
	public void close() throws IOException {
		IOException e = null;
		try {
			_first.close();
		} catch (IOException x) {
			e = x;
		}
		try {
			_second.close();
		} catch (IOException x) {
			e = x;
		}
		// If both closes fail, the second stream's exception replaces the first's and is the one
		// thrown.
		if (e != null) throw e;
	}

	@Override
	public void flush() throws IOException {
		IOException e = null;
		try {
			_first.flush();
		} catch (IOException x) {
			e = x;
		}
		try {
			_second.flush();
		} catch (IOException x) {
			e = x;
		}
		if (e != null) throw e;
	}

	@Override
	public void write(int oneByte) throws IOException {
		// A single byte goes through the array path, so both streams get a one-byte write(buffer,
		// 0, 1).
		write(new byte[] { (byte) oneByte });
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		// Example: if _first throws, _second still receives the bytes, and the _first exception is
		// rethrown afterwards.
		IOException e = null;
		try {
			_first.write(buffer, offset, count);
		} catch (IOException x) {
			e = x;
		}
		try {
			_second.write(buffer, offset, count);
		} catch (IOException x) {
			e = x;
		}
		if (e != null) throw e;
	}
}
