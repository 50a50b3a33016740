/*
 * Queued on a USB detach, it marks the session disconnected and then closes its connection.
 */
package eu.chainfire.libdslr;

class PtpDisconnectTask implements Runnable {
    final UsbEventReceiver owner;

	PtpDisconnectTask(UsbEventReceiver owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (PtpDeviceDetector.debug) PtpDeviceDetector.log("PTP Disconnect");
		// With connected cleared, a later connected broadcast is allowed to queue a new connect.
		owner.owner.connected = false;
		owner.owner.closeConnection();
	}
}
