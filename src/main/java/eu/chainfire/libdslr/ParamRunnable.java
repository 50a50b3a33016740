package eu.chainfire.libdslr;

import android.os.Handler;

class ParamRunnable implements Runnable {
	final CameraSessionThread session;
	private final boolean clearCameraCache;
	private final boolean clearDeviceCache;
	private final Handler handler;
	private final OperationCallback listener;
	
	ParamRunnable(final CameraSessionThread session, final boolean clearCameraCache,
			final boolean clearDeviceCache, final Handler handler, final OperationCallback listener) {
		this.session = session;
		this.clearCameraCache = clearCameraCache;
		this.clearDeviceCache = clearDeviceCache;
		this.handler = handler;
		this.listener = listener;
	}

	@Override
	public void run() {
		// The camera flag goes first and the device flag second; the handler and callback are
		// passed through unchanged for progress reporting.
		session.mediaCache.rescan(clearCameraCache, clearDeviceCache, handler, listener);
	}

}
