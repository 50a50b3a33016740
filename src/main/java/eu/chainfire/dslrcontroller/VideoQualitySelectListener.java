/*
 * Dialog click listener that sends the chosen option's blob data to the camera through the service
 * connection's setProperty, once for each of four property codes.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import eu.chainfire.libdslr.PtpServiceConnection;
import eu.chainfire.libdslr.Settings;

class VideoQualitySelectListener implements DialogInterface.OnClickListener {
	VideoQualitySelectListener(SettingItem parent, PtpServiceConnection connectionIn, Settings settingsIn) {
		owner = parent;
		connection = connectionIn;
		settings = settingsIn;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The same payload type is sent for four consecutive codes, 53536 to 53539. The position
		// must index payloads in dialog order.
		connection.service.setProperty(53536L, settings.blobOptions[which].data, 0);
		connection.service.setProperty(53537L, settings.blobOptions[which].data, 0);
		connection.service.setProperty(53538L, settings.blobOptions[which].data, 0);
		connection.service.setProperty(53539L, settings.blobOptions[which].data, 0);
	}

	final SettingItem owner;

	/**
	 * Its service field is dereferenced on every click, so the service must be bound while the
	 * dialog is open.
	 */
	private final PtpServiceConnection connection;
	
	/**
	 * Supplies blobOptions, which the click position indexes directly; a position past the array's
	 * end throws ArrayIndexOutOfBoundsException.
	 */
	private final Settings settings;
}
