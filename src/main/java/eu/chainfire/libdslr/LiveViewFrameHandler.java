/*
 * Gates live view frames on the session's idle flag: each frame waits up to roughly 33 ms to claim
 * it, then is posted to the callback handler or released.
 */
package eu.chainfire.libdslr;

import android.os.SystemClock;

class LiveViewFrameHandler implements FrameListener {
	
	final CameraSessionThread session;

	LiveViewFrameHandler(final CameraSessionThread session) {
		this.session = session;
	}

	@Override
	public void onFrameReady(final int sessionId, final ImageFrame frame) {
		boolean send = false;
		if (frame.source != null) {
			long begin = SystemClock.uptimeMillis();
			while (!send) {
				synchronized(session.stateLock) {
					send = session.idle;
					if (send) {
						// Clearing idle under the lock lets only one waiting frame claim it.
						session.idle = false;
					}
				}
				
				try {
					Thread.sleep(1);
				} catch (Exception e) {
					PtpDeviceDetector.logException(e);
				}
				
				if (!send) {
					if (SystemClock.uptimeMillis() - begin > 33) break;
				}
			}
			
			if (send) {
				if ((session.callbackHandler != null) && (session.callbackListener != null)) {
					final FrameListener listener = session.callbackListener;
					session.callbackHandler.post(new FrameRunnable(this, listener, frame));
				} else {
					send = false;
				}
			}
		}
		
		// Frames with a null source, that timed out, or with no handler or listener set are
		// released here.
		if (!send) frame.release();
	}
}
