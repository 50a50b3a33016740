/*
 * Dispatches taps on settings list rows, where each row's view carries its SettingItem as the tag.
 * The item first gets the chance to show its own choice dialog. When that returns false, the
 * overlays are hidden and the item's key picks a direct action on the activity, such as opening
 * review, the follow-shot or bulb dialogs, a passthrough connection or a camera time sync.
 */
package eu.chainfire.dslrcontroller;

import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

class SettingItemClickListener implements AdapterView.OnItemClickListener {
	final LiveViewActivity activity;
	
	SettingItemClickListener(LiveViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Relies on the row view being tagged with a SettingItem; without one the next call fails
		// with a NullPointerException.
		SettingItem settingItem = (SettingItem)view.getTag();

		// items that did not open a dialog of their own are handled here
		if (!settingItem.showChoiceDialog()) {
			activity.hideOverlays();
			if (settingItem.key == 4097) {
				activity.openReview(true, 0);
			} else if (settingItem.key == 4098) {
				activity.createDialogBuilder(activity).setTitle(
						"Follow shot"
				).setItems(
						new CharSequence[] {
								"Fullscreen mode",
								"Info mode",
								"Gallery mode"
						},
						new FollowShotListener(this)
				).setNegativeButton(
						"Cancel", null
				).show().setCanceledOnTouchOutside(false);
			} else if (settingItem.key == 4099) {
				if (!activity.isBulbMode()) {
					activity.showMessage("Camera is not set to bulb mode", null);
				} else {
					final EditText input = new EditText(activity);
					// Prefills the last saved duration, 1000 ms when none is saved, and selects it
					// so typing replaces it. BulbTimeListener writes the new value back under the
					// same key.
					input.setText(activity.prefs.getString("bulbms", "1000"));
					input.setInputType(InputType.TYPE_CLASS_NUMBER);
					input.selectAll();
					activity.createDialogBuilder(activity).setView(
							input
					).setTitle(
							"Bulb milliseconds"
					).setPositiveButton(
							"Start",
							new BulbTimeListener(this, input)							
					).setNegativeButton(
							"Cancel", null
					).show().setCanceledOnTouchOutside(false);
				}
			} else if (settingItem.key == 4104) {
				activity.showFullscreen(true);
			} else if (settingItem.key == 4100) {
				activity.showModeDialog();
			} else if (settingItem.key == 4101) {
				activity.startFocusBracketing();
			} else if (settingItem.key == 4102) {
				activity.startBulbOrTimeLapse();
			} else if (settingItem.key == 4105) {
				if (activity.connection.service.isPassthroughConnected()) {
					activity.showMessage("Already connected to a passthrough device !", null);
				} else {
					activity.connectPassthrough();
				}
			} else if (settingItem.key == 4106) {
				activity.showCameraInfo();
			} else if (settingItem.key == 4107) {
				activity.syncCameraTime();
			} else if (settingItem.key == 4108) {
				activity.showHelp(false);
			}
		}
	}
}
