/*
 * Reapplies the saved system UI flags to a view, with its paint, whenever system UI visibility
 * changes; the new visibility value is ignored.
 */
package eu.chainfire.libdslr;

import android.graphics.Paint;
import android.view.View;

class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
	private final View view;
	private final Paint paint;
	private final int savedVisibilityFlags;

	SystemUiVisibilityListener(final View view, final Paint paint, final int savedVisibilityFlags) {
		this.view = view;
		this.paint = paint;
		this.savedVisibilityFlags = savedVisibilityFlags;
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		SystemUiHelper.applyUiFlags(view, paint, savedVisibilityFlags);
	}
}
