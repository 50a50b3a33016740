package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * A dialog click listener that stores the performance setting
 */
class PerformanceClickListener implements DialogInterface.OnClickListener {
	final SettingItem owner;

	/**
	 * Creates a new instance of this dialog click listener
	 * 
	 * @param owner Owning SettingItem
	 */
	PerformanceClickListener(SettingItem owner) {
		this.owner = owner;		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.saveValue("performance");
	}
}
