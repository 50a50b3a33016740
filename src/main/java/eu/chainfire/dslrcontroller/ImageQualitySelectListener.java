/*
 * Sends the chosen image quality straight to the camera. The clicked index picks an entry of
 * settings.blobOptions, and that entry's data is written to the property settings.code.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import eu.chainfire.libdslr.PtpServiceConnection;
import eu.chainfire.libdslr.Settings;

class ImageQualitySelectListener implements DialogInterface.OnClickListener {
	ImageQualitySelectListener(SettingItem parent, PtpServiceConnection connectionIn, Settings settingsIn) {
		owner = parent;
		connection = connectionIn;
		settings = settingsIn;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which indexes blobOptions directly, so the dialog's list must be in the same order and
		// no longer than the array.
		connection.service.setProperty(settings.code, settings.blobOptions[which].data, 0);
	}

	final SettingItem owner;

	private final PtpServiceConnection connection;
	
	private final Settings settings;
}
