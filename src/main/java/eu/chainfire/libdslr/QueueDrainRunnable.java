/*
 * Runs at most one task taken from the session's task queue, on the calling thread; an empty queue
 * does nothing.
 */
package eu.chainfire.libdslr;

import java.util.concurrent.TimeUnit;

class QueueDrainRunnable implements Runnable {
	final CameraSessionThread session;

	QueueDrainRunnable(final CameraSessionThread session) {
		this.session = session;
	}

	@Override
	public void run() {
		if (session.taskQueue.peek() != null) {
			try {
				Runnable task = (Runnable)session.taskQueue.poll(0, TimeUnit.MILLISECONDS);
				task.run();
			} catch (InterruptedException e) {
			}
		}
	}
}
