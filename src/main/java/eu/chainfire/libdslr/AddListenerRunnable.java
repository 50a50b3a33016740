/*
 * Captures a listener registration so it can be posted and run later; run passes the stored type
 * code, handler and listener object unchanged to session.addListener.
 */
package eu.chainfire.libdslr;

import android.os.Handler;

class AddListenerRunnable implements Runnable {
	final CameraSessionThread session;
	private final int which;
	private final Handler handler;
	private final Object item;

	AddListenerRunnable(final CameraSessionThread session, final int which, final Handler handler, final Object item) {
		this.session = session;
		this.which = which;
		this.handler = handler;
		this.item = item;
	}

	@Override
	public void run() {
		session.addListener(which, handler, item);
	}
}
