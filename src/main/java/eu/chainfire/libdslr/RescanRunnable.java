package eu.chainfire.libdslr;

import android.os.Handler;

class RescanRunnable implements Runnable {
	final CameraSessionThread session;
	private final boolean scanAdd;
	private final boolean scanFull;
	private final Handler handler;
	private final OperationCallback listener;
	
	RescanRunnable(final CameraSessionThread session, final boolean scanAdd,
			final boolean scanFull, final Handler handler, final OperationCallback listener) {
		this.session = session;
		this.scanAdd = scanAdd;
		this.scanFull = scanFull;
		this.handler = handler;
		this.listener = listener;
	}

	@Override
	public void run() {
		// scanAdd goes first and scanFull second; the handler and callback are
		// passed through unchanged for progress reporting.
		session.mediaCache.rescan(scanAdd, scanFull, handler, listener);
	}

}
