/*
 * Handles the second filter dialog. The option picked in FilterSelectListener's first dialog
 * chooses the filter family, and the item clicked here chooses the colour. The pair is saved as
 * one value on the setting reached through the parent listener. Options 2 to 4 accept items 0 to
 * 3, option 5 accepts items 0 to 5, and any other pair saves nothing.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class FilterModeListener implements DialogInterface.OnClickListener {
	FilterModeListener(FilterSelectListener parentIn, int optionIn) {
		owner = parentIn;
		option = optionIn;
	}

	@Override
	public void onClick(DialogInterface d, int which) {
		// option is the index from the first dialog, for example option 3 with item 2 saves
		// "peaking_green".
		switch (option) {
			case 2:
				switch (which) {
					case 0:
						owner.owner.saveValue("contrast_white");
						break;
					case 1:
						owner.owner.saveValue("contrast_red");
						break;
					case 2:
						owner.owner.saveValue("contrast_green");
						break;
					case 3:
						owner.owner.saveValue("contrast_blue");
						break;
				}
				break;
			case 3:
				switch (which) {
					case 0:
						owner.owner.saveValue("peaking_white");
						break;
					case 1:
						owner.owner.saveValue("peaking_red");
						break;
					case 2:
						owner.owner.saveValue("peaking_green");
						break;
					case 3:
						owner.owner.saveValue("peaking_blue");
						break;
				}
				break;
			case 4:
				switch (which) {
					case 0:
						owner.owner.saveValue("luminance_white");
						break;
					case 1:
						owner.owner.saveValue("luminance_red");
						break;
					case 2:
						owner.owner.saveValue("luminance_green");
						break;
					case 3:
						owner.owner.saveValue("luminance_blue");
						break;
				}
				break;
			// The channel family has six items and no white entry, so item 0 is red here, unlike
			// in the other families.
			case 5:
				switch (which) {
					case 0:
						owner.owner.saveValue("channel_red");
						break;
					case 1:
						owner.owner.saveValue("channel_green");
						break;
					case 2:
						owner.owner.saveValue("channel_blue");
						break;
					case 3:
						owner.owner.saveValue("channel_red_green");
						break;
					case 4:
						owner.owner.saveValue("channel_red_blue");
						break;
					case 5:
						owner.owner.saveValue("channel_green_blue");
						break;
				}
				break;
		}
	}

	final FilterSelectListener owner;

	private final int option;
}
