/*
 * Handles the first filter dialog. Items 0 and 1 save a value at once. Items 2 to 5 open a second
 * dialog whose title and colour list depend on the item, and the choice made there is saved by
 * FilterModeListener.
 */
package eu.chainfire.dslrcontroller;

import android.app.AlertDialog;
import android.content.DialogInterface;

class FilterSelectListener implements DialogInterface.OnClickListener {
	FilterSelectListener(SettingItem parent) {
		owner = parent;
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		if (which == 0) {
			owner.saveValue("none");
		} else if (which == 1) {
			owner.saveValue("exposure");
		} else {
			// This default title is kept only when which is above 5, because cases 2 to 5 replace
			// it.
			String dialogText = owner.activity.getString(R.string.conf_filter_title);
			CharSequence[] dialogSelect;

			switch (which) {
				case 2:
					dialogText = owner.activity.getString(R.string.conf_filter_select_contrast);
					break;
				case 3:
					dialogText = owner.activity.getString(R.string.conf_filter_select_peaking);
					break;
				case 4:
					dialogText = owner.activity.getString(R.string.conf_filter_select_luminance);
					break;
				case 5:
					dialogText = owner.activity.getString(R.string.conf_filter_select_channel);
					break;
			}

			// Channel mode lists six colour combinations, while the other modes list four entries.
			// Their order must match the item indexes that FilterModeListener maps to values.
			if (which == 5) {
				dialogSelect = new CharSequence[] {
						owner.activity.getString(R.string.conf_filter_select_red),
						owner.activity.getString(R.string.conf_filter_select_green),
						owner.activity.getString(R.string.conf_filter_select_blue),
						owner.activity.getString(R.string.conf_filter_select_red_green),
						owner.activity.getString(R.string.conf_filter_select_red_blue),
						owner.activity.getString(R.string.conf_filter_select_green_blue)
				};
			} else {
				// For peaking (3) the first entry takes a different label, but choosing it still
				// saves "peaking_white".
				dialogSelect = new CharSequence[] {
						(which == 3 ? owner.activity.getString(R.string.conf_filter_select_peaking_exposure_gray)
								: owner.activity.getString(R.string.conf_filter_select_white)),
						owner.activity.getString(R.string.conf_filter_select_red),
						owner.activity.getString(R.string.conf_filter_select_green),
						owner.activity.getString(R.string.conf_filter_select_blue)
				};
			}

			// which is passed on so the second listener knows the filter family.
			// setCanceledOnTouchOutside is applied to the dialog returned by show().
			AlertDialog alertDialog = owner.
					createDialogBuilder(owner.activity).
					setTitle(dialogText).
					setNegativeButton(R.string.generic_cancel, null).
					setItems(dialogSelect, new FilterModeListener(this, which)).
					show();
			alertDialog.setCanceledOnTouchOutside(false);
		}
	}

	final SettingItem owner;
}
