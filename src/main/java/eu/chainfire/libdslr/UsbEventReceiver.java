/*
 * Turns three broadcasts into tasks on the session's queue. A connected broadcast queues a connect
 * unless the session is already connected, a USB detach queues a disconnect, and an access
 * broadcast with permission true queues an access-granted task. Other actions are ignored.
 */
package eu.chainfire.libdslr;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Queues connect, disconnect and access tasks in response to broadcasts.
 * 
 */
class UsbEventReceiver extends BroadcastReceiver {
    final CameraSessionThread owner;

	UsbEventReceiver(CameraSessionThread owner) {
		super();
		this.owner = owner;
	}
		
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (action.equals("eu.chainfire.libdslr.PTPServiceThread.Connected")) {
			// Checking connected keeps a second connect from being queued while a connection is
			// up.
			if (!owner.connected) {
				owner.enqueue(new PtpConnectTask(this));
			}
		} else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
			// Disconnect unless the detached device is known to be a different one
			UsbDevice device = null;
			boolean notPresent = false;
			// Any failure while reading the extra leaves device null, and a null device counts as
			// a match.
			try { device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE); } catch (Exception e) { }
			// The detach is ignored only when both device names are known and differ; any null
			// connection, device or name counts as a match.
			if ((owner.connection == null) || (device == null) || (owner.connection.getDeviceName() == null) || (device.getDeviceName() == null) || owner.connection.getDeviceName().equals(device.getDeviceName())) {
				notPresent = true;
			}
			if (notPresent) {
				owner.enqueue(new PtpDisconnectTask(this));
			}
		} else if (action.equals("eu.chainfire.libdslr.PTPService.USBDeviceAccess")) {
			// A missing extra and a permission of false both queue nothing.
			if (intent.hasExtra("permission")) {
				if (intent.getBooleanExtra("permission", false)) {
					owner.enqueue(new PtpAccessGrantedTask(this));
				}
			}
		}
	}


}
