package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import eu.chainfire.libdslr.PtpServiceConnection;
import eu.chainfire.libdslr.Settings;

class ProfileSingleListener implements DialogInterface.OnClickListener {
	ProfileSingleListener(SettingItem parent, PtpServiceConnection fdIn, Settings bhIn) {
		owner = parent;
		fd = fdIn;
		bh = bhIn;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Applies the chosen payload's type to the single code. The position must be a valid
		// payloads index in dialog order.
		fd.service.setProperty(bh.code, bh.blobOptions[which].data, 0);
	}

	final SettingItem owner;

	private final PtpServiceConnection fd;
	
	private final Settings bh;
}
