/*
 * Saves the path of the storage volume at the clicked index. The items array must be in the same
 * order as the dialog's list.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import eu.chainfire.libdslr.StorageVolume;

class LocalStorageSelectListener implements DialogInterface.OnClickListener {
	LocalStorageSelectListener(SettingItem parent, StorageVolume[] itemsIn) {
		owner = parent;
		items = itemsIn;
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		owner.saveValue(items[which].getPath());
	}

	private final SettingItem owner;

	private final StorageVolume[] items;
}
