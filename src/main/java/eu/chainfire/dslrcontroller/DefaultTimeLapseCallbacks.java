package eu.chainfire.dslrcontroller;

import eu.chainfire.libdslr.ObjectInfo;

/**
 * Callbacks used when the capture task is given none: the restored value passes through unchanged
 * and nothing else happens.
 */
class DefaultTimeLapseCallbacks implements TimeLapseCallbacks {
	@Override public long adjustRestoredValue(long value) { return value; }
	@Override public void onStart() { }
	@Override public void onStop() { }
	@Override public void onFinish() { }
	@Override public void onWaitingToStart(int startTime, int remaining) { }
	@Override public void onCapturing(int shotNumber, int shotCount, int remaining, int rechargeSeconds) { }
	@Override public void onWaiting(int shotNumber, int shotCount, int waiting, int remaining, int rechargeSeconds) { }
	@Override public boolean isCancelled() { return false; }
	@Override public void onFileReceived(int slot, ObjectInfo info) { }
}
