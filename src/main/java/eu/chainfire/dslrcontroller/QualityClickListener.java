package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * A dialog click listener that stores the quality setting
 */
class QualityClickListener implements DialogInterface.OnClickListener {
	final SettingItem owner;

	/**
	 * Creates a new instance of this dialog click listener
	 * 
	 * @param owner Owning SettingItem
	 */
	QualityClickListener(SettingItem owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.saveValue("quality");
	}
}
