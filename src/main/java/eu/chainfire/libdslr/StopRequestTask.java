/*
 * When the session's queue runs this task, it sets stopRequested and does nothing else.
 */
package eu.chainfire.libdslr;

/**
 * Sets the session's stop flag
 *
 */
class StopRequestTask implements Runnable {
    final CameraSessionThread owner;

	StopRequestTask(CameraSessionThread owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.stopRequested = true;
	}
}
