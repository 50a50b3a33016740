/*
 * Queued once USB access is granted, and when run it only writes a debug log line.
 */
package eu.chainfire.libdslr;

class PtpAccessGrantedTask implements Runnable {
    final UsbEventReceiver owner;

	PtpAccessGrantedTask(UsbEventReceiver owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		if (PtpDeviceDetector.debug) PtpDeviceDetector.log("PTP Access Granted");
	}
}
