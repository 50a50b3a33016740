/*
 * Queued on a connected broadcast, it opens the session's connection with the arguments false, 3,
 * false.
 */
package eu.chainfire.libdslr;

class PtpConnectTask implements Runnable {
    final UsbEventReceiver owner;

	PtpConnectTask(UsbEventReceiver owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		if (PtpDeviceDetector.debug) PtpDeviceDetector.log("PTP Connect");
		owner.owner.openConnection(false, 3, false);
	}
}
