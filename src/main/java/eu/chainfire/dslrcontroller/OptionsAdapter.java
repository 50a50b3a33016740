/*
 * Grid adapter for option values. Each cell shows either an image or a text label, and the cell at
 * selectedIndex is highlighted. The item's own drawableId is used first; when it is 0, the
 * resolver OptionButton maps the value to a drawable. Only if no positive id results is the value
 * formatted as text.
 */
package eu.chainfire.dslrcontroller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import eu.chainfire.libdslr.ValueFormatter;

public class OptionsAdapter extends ArrayAdapter<OptionItem> {
	/**
	 * -1 highlights no cell, since positions start at 0.
	 */
	private int selectedIndex = -1;
	private OptionButton resolver = null;
	private LayoutInflater inflater = null;
	
	public void setSelectedIndex(int position) {
		selectedIndex = position;
	}
	
	public OptionsAdapter(Activity context, List<OptionItem> objects, int selectedIndex, OptionButton resolver) {
		super(context, R.layout.gridview_options_item, objects);
		this.setSelectedIndex(selectedIndex);
		this.resolver = resolver;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views keep their old state, so each branch below sets visibility and colors on
		// both child views.
		View view = (convertView != null) ? convertView : inflater.inflate(R.layout.gridview_options_item, null);
		
		final OptionItem item = getItem(position);
		
		TextView text = (TextView)view.findViewById(R.id.text_option_item);
		ImageView image = (ImageView)view.findViewById(R.id.image_option_item);
		
		int resId = item.drawableId;
		// A null resolver leaves resId at 0, which leads to the text branch.
		if(resId == 0) if(resolver != null) resId =resolver.getDrawableId(item.value);
		if(resId > 0) {
			text.setVisibility(View.GONE);
			if (selectedIndex == position) {
				image.setBackgroundColor(Color.argb(192, 120, 132, 154));
			} else {
				image.setBackgroundColor(Color.argb(192, 0, 0, 0));
			}
			image.setImageResource(resId);
			image.setVisibility(View.VISIBLE);
		} else {
			image.setVisibility(View.GONE);
			if (selectedIndex == position) {
				text.setBackgroundColor(Color.argb(192, 255, 255, 255));
				text.setTextColor(Color.argb(255, 0, 0, 0));
			} else {
				text.setBackgroundColor(Color.argb(192, 0, 0, 0));
				text.setTextColor(Color.argb(255, 255, 255, 255));
			}
			text.setText(ValueFormatter.formatValue(item.code, item.value));
			text.setVisibility(View.VISIBLE);
		}
		
		// The item is tagged on the cell and on both children, so a handler attached to any of
		// them can read the item back.
		image.setTag(item);
		text.setTag(item);
		view.setTag(item);

		return view;
	}	
}
