package eu.chainfire.libdslr;

import java.util.ArrayList;

/**
 * Posts transfer progress to every registered listener of type 12.
 *
 */
class TransferProgressCallback implements TransferProgressListener {
    final CameraSessionThread owner;

	TransferProgressCallback(CameraSessionThread owner) {
		this.owner = owner;
	}
	
	@Override
	public void onMessageReset(int sessionId) {
		// Other listener kinds share this list. Only entries with type 12 receive these events,
		// each posted to its own handler.
		for (ListenerEntry e : (ArrayList<ListenerEntry>) owner.listeners) {
			if (e.type == 12) {
				TransferListener l = (TransferListener)e.listener;
				// onMessageReset returns at once. The listener runs later and reads closing at that time,
				// not at posting time.
				e.handler.post(new NotifyEventTask(this, l, sessionId));
			}
		}
	}
	
	@Override
	public void onProgress(int sessionId, int total, int progress) {
		for (ListenerEntry e : (ArrayList<ListenerEntry>) owner.listeners) {
			if (e.type == 12) {
				TransferListener l = (TransferListener)e.listener;
				e.handler.post(new NotifyEventWithParamsTask(this, l, sessionId, total, progress));
			}
		}
	}
	
	@Override
	public void onMessage(int sessionId, int total, String message) {
		for (ListenerEntry e : (ArrayList<ListenerEntry>) owner.listeners) {
			if (e.type == 12) {
				TransferListener l = (TransferListener)e.listener;
				e.handler.post(new NotifyNamedEventTask(this, l, sessionId, total, message));
			}
		}
	}
}
