/*
 * Fills a list of LiveViewOptionsItem rows, each shown either as an icon or as its property value
 * formatted as text. The row at the selected position is drawn in contrasting colours. The
 * selection is fixed when the adapter is built.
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

import eu.chainfire.libdslr.PropertyFormatter;

import java.util.List;

public class LiveViewOptionsAdapter extends ArrayAdapter {
    /**
     * -1 matches no position, so no row is marked.
     */
    private int selectedPosition = -1;
    private LiveViewActivity$SelectableProperty property = null;
    private LayoutInflater inflater = null;
    
    public LiveViewOptionsAdapter(Activity activity, List items, int selected, LiveViewActivity$SelectableProperty property) {
        super(activity, R.layout.liveview_options_item, items);
        selectedPosition = selected;
        this.property = property;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View item = convertView;
        if (item == null) {
            item = inflater.inflate(R.layout.liveview_options_item, null);
        }
        LiveViewOptionsItem data = (LiveViewOptionsItem)getItem(position);
        TextView text = (TextView)item.findViewById(R.id.liveview_options_item_text);
        ImageView image = (ImageView)item.findViewById(R.id.liveview_options_item_image);
        // The icon is the item's own imageResource, or else the property's icon for the value; any
        // result of zero or less falls back to text.
        int drawable = data.imageResource;
        if ((drawable == 0) && (property != null)) {
            drawable = property.getIcon(data.propertyValue);
        }
        // Both branches set the visibility and colours of both views, because convertView may be a
        // recycled row left in the other state.
        if (drawable > 0) {
            text.setVisibility(View.GONE);
            if (selectedPosition == position) {
                image.setBackgroundColor(Color.argb(192, 120, 132, 154));
            } else {
                image.setBackgroundColor(Color.argb(192, 0, 0, 0));
            }
            image.setImageResource(drawable);
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.GONE);
            if (selectedPosition == position) {
                text.setBackgroundColor(Color.argb(192, 255, 255, 255));
                text.setTextColor(Color.argb(255, 0, 0, 0));
            } else {
                text.setBackgroundColor(Color.argb(192, 0, 0, 0));
                text.setTextColor(Color.argb(255, 255, 255, 255));
            }
            text.setText(PropertyFormatter.format(Long.valueOf(data.propertyCode), Long.valueOf(data.propertyValue)));
            text.setVisibility(View.VISIBLE);
        }

        // Each of the three views carries the item, so code holding any one of them can get back
        // to it.
        image.setTag(data);
        text.setTag(data);
        item.setTag(data);
        
        return item;
    }

}
