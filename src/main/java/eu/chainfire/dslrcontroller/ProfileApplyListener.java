package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import eu.chainfire.libdslr.PtpServiceConnection;
import eu.chainfire.libdslr.Settings;

class ProfileApplyListener implements DialogInterface.OnClickListener {
	ProfileApplyListener(SettingItem parent, PtpServiceConnection fdIn, Settings bhIn) {
		owner = parent;
		fd = fdIn;
		bh = bhIn;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The same payload type is sent for four consecutive codes, 53536 to 53539. The position
		// must index payloads in dialog order.
		fd.service.setProperty(53536L, bh.blobOptions[which].data, 0);
		fd.service.setProperty(53537L, bh.blobOptions[which].data, 0);
		fd.service.setProperty(53538L, bh.blobOptions[which].data, 0);
		fd.service.setProperty(53539L, bh.blobOptions[which].data, 0);
	}

	final SettingItem owner;

	private final PtpServiceConnection fd;
	
	private final Settings bh;
}
