/*
 * Maps the three follow-shot menu rows to review modes 1, 2 and 3, where any index other than 0 or
 * 1 falls through to mode 3.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class FollowShotListener implements DialogInterface.OnClickListener {
	final SettingItemClickListener parent;
	
	FollowShotListener(SettingItemClickListener parent) {
		this.parent = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			parent.activity.openReview(false, 1);
		} else if (which == 1) {
			parent.activity.openReview(false, 2);
		} else {
			parent.activity.openReview(false, 3);
		}
	}
}
