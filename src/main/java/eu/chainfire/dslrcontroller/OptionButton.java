/*
 * Binds one camera setting value to an on-screen view. update stores the current and maximum
 * values, then either hands them to a listener or renders them itself. An ImageView gets a
 * drawable looked up from prefix plus the formatted value; any other view gets formatted text.
 * setSelected and setEnabled restyle the background but keep the view's padding. The view is
 * looked up by id on first use and cached.
 */
package eu.chainfire.dslrcontroller;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


public class OptionButton {

	public String label = "";
	public long code = 0;
	public int viewId = -1;
	public View view = null;
	public boolean highlightable = false;
	public boolean clickable = false;
	public long currentValue = 0;
	public long maxValue = 0;
	public boolean selected = false;
	public boolean enabled = true;
	public String prefix = null;
	
	public ValueFormatter formatter = null;
	public ValueListener listener = null;
	
	final LiveViewActivity activity;
	
	public OptionButton(LiveViewActivity activity, String label, int code, int viewId, String prefix, boolean highlightable, boolean clickable, ValueFormatter formatter, ValueListener listener) {
		this.activity = activity;
		this.label = label;
		this.code = code;
		this.viewId = viewId;
		this.highlightable = highlightable;
		this.clickable = clickable;
		this.prefix = prefix;
		this.formatter = formatter;
		this.listener = listener;
	}
	
	public OptionButton(LiveViewActivity activity, String label, int code, int viewId, String prefix, boolean highlightable, boolean clickable, ValueListener listener) {
		this(activity, label, code, viewId, prefix, highlightable, clickable, null, listener);
	}
	
	@SuppressWarnings("deprecation")
	public int getDrawableId(long value) {
		// Without a prefix there is no drawable name to build, and 0 means no image.
		if((prefix == null) || prefix.equals("")) return 0;
		
		String label = (formatter != null) ? formatter.formatValue(this, value) : eu.chainfire.libdslr.ValueFormatter.formatValue(code, value).toLowerCase();
		// Empty labels or labels containing '?' count as unknown and give 0. Otherwise prefix
		// "iso_" and label "100" look up drawable iso_100, and getIdentifier returns 0 if no such
		// drawable exists. Library-formatted text is lowercased; a custom formatter's text is used
		// as is.
		if((label == null) || label.equals("") || label.contains("?")) return 0;
		return activity.getResources().getIdentifier(activity.getPackageName() + ":drawable/" + prefix + label, null, null);
	}
	
	public View getView() {
		if (view == null) view = this.activity.findViewById(viewId);
		return view;
	}
	
	
	public void update(long currentValue, long maxValue) {
		this.currentValue = currentValue;
		this.maxValue = maxValue;
		getView();
		
		if (listener != null) {
			listener.onValueChanged(this, currentValue, maxValue);
		} else {
			if (view != null) {
				if (view instanceof ImageView) {
					int resId = this.getDrawableId(currentValue);
					// A missing drawable falls back to the unknown-button image.
					if (resId <= 0) {
						resId = R.drawable.button_unknown;
					}
					if (resId > 0) {
						((ImageView) view).setImageResource(resId);
					} else {
						((ImageView) view).setImageResource(0);
					}
				} else { // TextView (hopefully)
				    View textView = view;
				    // Other views are searched for a text_content child; if that is not a TextView
				    // either, no text is set.
				    if (!(view instanceof TextView)) {
				        textView = view.findViewById(R.id.text_content);
				    }
				    if (textView instanceof TextView) {
                        if (formatter != null) {
                            ((TextView) textView).setText(formatter.formatValue(this, currentValue));
                        } else {
                            ((TextView) textView).setText(eu.chainfire.libdslr.ValueFormatter.formatValue(code, currentValue));
                        }
				    }
				}
			}
		}
	}
	
	public void setSelected(boolean value) {
		this.selected = value;
		this.getView();

		if (view != null) {
			// Padding is saved first because setting a background can replace it; it is restored
			// after the background change.
			int l = view.getPaddingLeft();
			int t = view.getPaddingTop();
			int r = view.getPaddingRight();
			int b = view.getPaddingBottom();
			
			// The disabled color is used when the button is disabled, or when maxValue <= 0 on a
			// non-clickable button; e.g. maxValue 0 with clickable false shows as disabled even
			// while enabled.
			if ((maxValue <= 0 && (!clickable)) || (!enabled)) {
				view.setBackgroundColor(LiveViewActivity.disabledButtonColor);
			} else {
				if (value) {
					view.setBackgroundResource(R.drawable.buttonbg_sel);
				} else {
					view.setBackgroundResource(R.drawable.buttonbg);
				}
			}
			
			view.setPadding(l, t, r, b);
		}
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// Re-applies the background with the stored selection, so the new enabled state becomes
		// visible.
		this.setSelected(this.selected);
	}
}
