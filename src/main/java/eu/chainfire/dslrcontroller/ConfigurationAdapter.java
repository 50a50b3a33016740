/*
 * Backs a list of option rows: a fixed array of ConfigurationItem headers and entries, each drawn
 * from one shared row layout whose header, title and value views are shown or hidden by item kind.
 * The constructor registers a listener on the default shared preferences so that any stored
 * setting change calls notifyDataSetChanged, which redraws each row's value through
 * ConfigurationItem.getDisplayValue. The listener is unregistered in finalize. Each row view is
 * tagged with its item, so code holding the view can reach the item behind it.
 */
package eu.chainfire.dslrcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ConfigurationAdapter extends ArrayAdapter<ConfigurationItem>
{
	private LayoutInflater inflater;
	private Activity activity;
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

	public ConfigurationAdapter(Activity activity) 
	{
		// Row order here is the list order. Items built with a non-null value always show that
		// fixed text. The Configuration rows pass null, so their text comes from stored
		// preferences.
		super(activity, R.layout.configuration_chooser, new ConfigurationItem[] { 
				ConfigurationItem.createHeader(activity, "Options"),
				ConfigurationItem.createItem(activity, ConfigurationItem.CONF_FILTER, activity.getString(2131034122), activity.getString(2131034123)),
				ConfigurationItem.createItem(activity, ConfigurationItem.CONF_IMAGEREVIEW, activity.getString(2131034124), activity.getString(2131034125)),
				ConfigurationItem.createItem(activity, ConfigurationItem.CONF_STARTUPLIVEVIEW, activity.getString(2131034126), activity.getString(2131034127)),
				ConfigurationItem.createItem(activity, ConfigurationItem.CONF_CONTCAPBTN, activity.getString(2131034128), activity.getString(2131034129)),
				ConfigurationItem.createItem(activity, ConfigurationItem.CONF_TIMELAPSE, "Timelapse", "Not yet implemented"),
				ConfigurationItem.createItem(activity, ConfigurationItem.CONF_BRAMPING, "Bramper", "Not yet implemented"),
    			ConfigurationItem.createItem(activity, ConfigurationItem.CONF_WIDGET, activity.getString(R.string.conf_widget), activity.getString(R.string.conf_widget_expl)),
    			ConfigurationItem.createHeader(activity, "Configuration"),
    			ConfigurationItem.createItem(activity, ConfigurationItem.CONFC_FILTER, activity.getString(R.string.conf_filter), null),
    			ConfigurationItem.createItem(activity, ConfigurationItem.CONFC_IMAGEREVIEW, activity.getString(R.string.conf_imagereview), null),
    			ConfigurationItem.createItem(activity, ConfigurationItem.CONFC_STARTUPLIVEVIEW, activity.getString(R.string.conf_startupliveview), null),
    			ConfigurationItem.createItem(activity, ConfigurationItem.CONFC_CONTCAPBTN, activity.getString(R.string.conf_contcapbtn), null),
    			ConfigurationItem.createItem(activity, ConfigurationItem.CONFC_BULBCAPBTN, activity.getString(R.string.conf_bulbcapbtn), null)
			});
		inflater = null;
		this.activity = null;
		// Any key change refreshes the whole list, because the adapter does not know which row a
		// key belongs to.
		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
			{		
				ConfigurationAdapter.this.notifyDataSetChanged();
			}			
		};
		
		this.activity = activity;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Registered on the same default preferences that ConfigurationItem reads and writes, so a
        // save made from an item dialog reaches this listener.
        PreferenceManager.getDefaultSharedPreferences(this.activity).registerOnSharedPreferenceChangeListener(preferenceListener);
	}
	
	@Override
	protected void finalize() throws Throwable
	{		
		// Runs only when the adapter is garbage collected, so the listener stays registered until
		// then.
		PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(preferenceListener);
		super.finalize();
	}
	
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	// A recycled row already carries all three TextViews. Only a missing one is inflated.
        	if (convertView == null) 
        	{  
    			convertView = inflater.inflate(R.layout.configuration_chooser, null);
        	}
        	
        	ConfigurationItem item = getItem(position);
        	// The tag is reset on every bind, because a recycled view may still hold the item of
        	// another position.
        	convertView.setTag(item);
        	
        	TextView header = (TextView)convertView.findViewById(R.id.chooser_item_header);
        	TextView title = (TextView)convertView.findViewById(R.id.chooser_item_title);
        	TextView value = (TextView)convertView.findViewById(R.id.chooser_item_value);
        	
        	// Visibility is set for both kinds on every bind. A recycled view may come from the
        	// other kind of row, and skipping this would leave stale views visible.
        	header.setVisibility(item.isHeader ? View.VISIBLE : View.GONE);
        	title.setVisibility(item.isHeader ? View.GONE : View.VISIBLE);
        	value.setVisibility(!item.isHeader ? View.VISIBLE : View.GONE);
      
        	if (item.isHeader)
        	{
        		header.setText(item.title);
        	}
        	else
        	{
	        	title.setText(item.title);
	        	value.setText(((ConfigurationItem)item).getDisplayValue());
        	}
        	
        	return convertView;
        }
}
