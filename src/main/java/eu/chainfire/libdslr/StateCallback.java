package eu.chainfire.libdslr;

import java.util.ArrayList;

/**
 * Posts log events to every registered listener of type 12.
 *
 */
class StateCallback implements LogListener {
    final CameraSessionThread owner;

	StateCallback(CameraSessionThread owner) {
		this.owner = owner;
	}
	
	@Override
	public void onLog(int message) {
		// Other listener kinds share this list. Only entries with type 12 receive log events,
		// each posted to its own handler.
		for (ListenerEntry e : (ArrayList<ListenerEntry>) owner.listeners) {
			if (e.type == 12) {
				TransferListener l = (TransferListener)e.listener;
				// onLog returns at once. The listener runs later and reads closing at that time,
				// not at posting time.
				e.handler.post(new NotifyEventTask(this, l, message));
			}
		}
	}
	
	@Override
	public void onLog(int message, int p1, int p2) {
		for (ListenerEntry e : (ArrayList<ListenerEntry>) owner.listeners) {
			if (e.type == 12) {
				TransferListener l = (TransferListener)e.listener;
				e.handler.post(new NotifyEventWithParamsTask(this, l, message, p1, p2));
			}
		}
	}
	
	@Override
	public void onLog(int message, int p1, String string) {
		for (ListenerEntry e : (ArrayList<ListenerEntry>) owner.listeners) {
			if (e.type == 12) {
				TransferListener l = (TransferListener)e.listener;
				e.handler.post(new NotifyNamedEventTask(this, l, message, p1, string));
			}
		}
	}
}
