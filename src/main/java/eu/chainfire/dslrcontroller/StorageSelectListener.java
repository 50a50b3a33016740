/*
 * Maps dialog indexes 0 to 2 to the stored values "camera", "both" and "both_jpeg"; any other
 * index saves nothing.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class StorageSelectListener implements DialogInterface.OnClickListener {
	StorageSelectListener(SettingItem parent) {
		owner = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case 0:
				owner.saveValue("camera");
				break;
			case 1:
				owner.saveValue("both");
				break;
			case 2:
				owner.saveValue("both_jpeg");
				break;
		}
	}

	private final SettingItem owner;
}
