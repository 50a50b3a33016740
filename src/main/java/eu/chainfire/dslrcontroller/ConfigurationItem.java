/*
 * Describes one row of the options list: either a section header or an entry with a type code, a
 * title and an optional fixed value text. Entries whose type has a preference key read their
 * current value from default shared preferences. They turn that stored string into display text by
 * looking up a string resource named from it. They write new choices back through a list dialog. A
 * stored token such as "hold" or "peaking_red" must match a resource suffix like
 * "conf_contcapbtn_value_hold", or the row shows "Unknown".
 */
package eu.chainfire.dslrcontroller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ConfigurationItem
{
	/**
	 * The CONFC_ codes run from 0xf001 to 0xf005, and only these five map to a preference key and
	 * a dialog.
	 */
	public static final int CONFC_Base = 0xf000;
	public static final int CONFC_FILTER =			CONFC_Base + 1;
	public static final int CONFC_IMAGEREVIEW =		CONFC_Base + 2;
	public static final int CONFC_STARTUPLIVEVIEW =	CONFC_Base + 3;
	public static final int CONFC_CONTCAPBTN = 		CONFC_Base + 4;
	public static final int CONFC_BULBCAPBTN = 		CONFC_Base + 5;
	
	/**
	 * The CONF_ codes run from 0x1001 to 0x1007. They have no preference key, so their rows show
	 * only the value text given at creation.
	 */
	public static final int CONF_Base = 0x1000;
	public static final int CONF_FILTER =			CONF_Base + 1;
	public static final int CONF_IMAGEREVIEW =		CONF_Base + 2;
	public static final int CONF_STARTUPLIVEVIEW =	CONF_Base + 3;
	public static final int CONF_CONTCAPBTN = 		CONF_Base + 4;
	public static final int CONF_TIMELAPSE =		CONF_Base + 5;
	public static final int CONF_BRAMPING = 		CONF_Base + 6;
	public static final int CONF_WIDGET =			CONF_Base + 7;
	
	
	/**
	 * Stays -1 for headers, because createHeader never sets it, so a header matches no type
	 * branch.
	 */
	public int type = -1;
	public boolean isHeader = false;
	public String title = "";
	
	/**
	 * When non-null, getDisplayValue returns it as-is and never consults preferences.
	 */
	private String value = null;
	Context context = null;
	private SharedPreferences preferences = null;
	
	/**
	 * Private, so items come only from the two factories. Both read the default preferences that
	 * the adapter also listens to.
	 */
	private ConfigurationItem(Context context)
	{
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
	}
	
	public static ConfigurationItem createItem(Context context, int type, String title, String value)
	{
		ConfigurationItem ret = new ConfigurationItem(context);
		ret.type = type;
		ret.isHeader = false;
		ret.title = title;
		ret.value = value;
		return ret;
	}
	
	public static ConfigurationItem createHeader(Context context, String header)
	{
		ConfigurationItem ret = new ConfigurationItem(context);
		ret.isHeader = true;
		ret.title = header;
		return ret;
	}
	
	/**
	 * Returns null for every type but the five CONFC codes, which makes getStoredValue and
	 * saveValue skip preferences. The keys are stored data: changing one, including the upper-case
	 * startup one, loses values already saved under it.
	 */
	private static String getPreferenceKey(int type)
	{
		switch (type)
		{
			case CONFC_FILTER:
				return "filter";
				
			case CONFC_IMAGEREVIEW:
				return "imagereview";
				
			case CONFC_STARTUPLIVEVIEW:
				return "STARTUPLIVEVIEW";
			
			case CONFC_CONTCAPBTN:
				return "contcapbtn";
			
			case CONFC_BULBCAPBTN:
				return "bulbcapbtn";
			
				default:
					return null;
		}
		
	}
	
	/**
	 * Resolves a string resource by name at run time. getIdentifier returns 0 when no such
	 * resource exists, and that case yields "Unknown" instead of throwing.
	 */
	private String getResourceString(final String name) 
	{
		int i = context.getResources().getIdentifier(name, "string", context.getPackageName());
		if (i == 0)
			return "Unknown";
		return context.getString(i);
	}
	
	/**
	 * Picks a per-type default first, so a setting never saved still has a token. For example,
	 * CONFC_IMAGEREVIEW with nothing stored returns "0". Types without a key return null.
	 */
	private String getStoredValue()
	{
		String ret = null;
		if (type == CONFC_FILTER)
			ret = "none";
		if (type == CONFC_IMAGEREVIEW)
			ret = "0";
		if (type == CONFC_STARTUPLIVEVIEW)
			ret = "enabled";
		if (type == CONFC_CONTCAPBTN)
			ret = "switch";
		if (type == CONFC_BULBCAPBTN)
			ret = "switch";
		String key = getPreferenceKey(type);
		if (key != null)
		{
			ret = preferences.getString(key, ret);
		}
		return ret;
	}
	
	/**
	 * Checks in order: fixed value text, then the resource named by prefix plus stored token, then
	 * "Not yet implemented". For example, CONFC_BULBCAPBTN with "hold" stored looks up
	 * "conf_bulbcapbtn_value_hold".
	 */
	public final String getDisplayValue()
	{
		return value != null ? value :
			type == CONFC_FILTER ? getResourceString("conf_filter_value_" + getStoredValue()) :
				type == CONFC_IMAGEREVIEW ? getResourceString("conf_imagereview_value_" + getStoredValue()) :
					type == CONFC_STARTUPLIVEVIEW ? getResourceString("conf_startupliveview_value_" + getStoredValue()) :
						type == CONFC_CONTCAPBTN ? getResourceString("conf_contcapbtn_value_" + getStoredValue()) :
							type == CONFC_BULBCAPBTN ? getResourceString("conf_bulbcapbtn_value_" + getStoredValue()) :
								"Not yet implemented";
	}
	
	/**
	 * Does nothing for types without a key. commit writes synchronously, and the adapter's
	 * preference listener then refreshes the list.
	 */
	public final void saveValue(String value)
	{
		String key = getPreferenceKey(type);
		if (key != null)
			preferences.edit().putString(key, value).commit();
	}
	
	/**
	 * Returns true for the five CONFC types and false for all others. The dialog is only shown
	 * here; any save happens later in a click callback, so true does not mean a value was chosen.
	 */
	public final boolean showOptionsDialog()
	{
		boolean ret = true;
		if (type == CONFC_FILTER)
		{
    		new AlertDialog.Builder(context)
        	.setTitle(context.getString(R.string.conf_filter))
    		.setNegativeButton("Cancel", null)
	    	.setItems(new CharSequence[] { 
					context.getString(R.string.conf_filter_value_none),
					context.getString(R.string.conf_filter_value_exposure),
					context.getString(R.string.conf_filter_value_contrast),
					context.getString(R.string.conf_filter_value_peaking),
					context.getString(R.string.conf_filter_value_luminance),
					context.getString(R.string.conf_filter_value_channel)
			}, new DialogInterface.OnClickListener()
	    	{
	    		// Keeps a reference to the outer item for use in the nested second-level listener.
	    		final ConfigurationItem item;
				{
					item = ConfigurationItem.this;
				}

				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Indices follow the order of the setItems array above. Positions 0 and 1 save
					// at once; positions 2 to 5 open a colour dialog.
					if (which == 0) // none
					{
						item.saveValue("none");
					}
					else if (which == 1) // exposure
					{
						item.saveValue("exposure");
					}
					else
					{
						// Starts from the generic filter title and is replaced by the chosen
						// mode's name for indices 2 to 5.
						String title = context.getString(R.string.conf_filter);
						switch (which)
						{
							case 2:
								title = context.getString(R.string.conf_filter_value_contrast);
								break;
							
							case 3:
								title = context.getString(R.string.conf_filter_value_peaking);
								break;
							
							case 4:
								title = context.getString(R.string.conf_filter_value_luminance);
								break;
							
							case 5:
								title = context.getString(R.string.conf_filter_value_channel);
								break;
						}
	
						// Contrast, peaking and luminance share these four colours. Channel swaps
						// in six single or paired channels.
						CharSequence[] items = new CharSequence[] { 
								context.getString(R.string.conf_filter_color_white),
								context.getString(R.string.conf_filter_color_red),
								context.getString(R.string.conf_filter_color_green),
								context.getString(R.string.conf_filter_color_blue)
						};
						if (which == 5) // channel
						{
							items = new CharSequence[] { 
									context.getString(R.string.conf_filter_color_red),
									context.getString(R.string.conf_filter_color_green),
									context.getString(R.string.conf_filter_color_blue),
									context.getString(R.string.conf_filter_color_red_green),
									context.getString(R.string.conf_filter_color_red_blue),
									context.getString(R.string.conf_filter_color_green_blue)
							};
						}
						
			    		new AlertDialog.Builder(context)
			    		.setTitle(title)
			    		.setNegativeButton("Cancel", null)
				    	.setItems(items, new DialogInterface.OnClickListener() 
				    	{
							// Copies the first dialog's choice, because the inner onClick's own
							// which parameter shadows it.
							final int category;
	
							{
								category = which;
							}
	
							public void onClick(DialogInterface dialog, int which) 
							{
								// Stores "<mode>_<colour>". For example, category 3 and inner
								// choice 1 save "peaking_red", which is displayed through
								// "conf_filter_value_peaking_red".
								switch (category)
								{
									case 2:
										// contrast
										switch (which)
										{
											case 0:
												item.saveValue("contrast_white");
												break;
											case 1:
												item.saveValue("contrast_red");
												break;
											case 2:
												item.saveValue("contrast_green");
												break;
											case 3:
												item.saveValue("contrast_blue");
												break;										
										}
										break;
									case 3:
										// peaking
										switch (which)
										{
											case 0:
												item.saveValue("peaking_white");
												break;
											case 1:
												item.saveValue("peaking_red");
												break;
											case 2:
												item.saveValue("peaking_green");
												break;
											case 3:
												item.saveValue("peaking_blue");
												break;										
										}
										break;
									case 4:
										// luminance
										switch (which)
										{
											case 0:
												item.saveValue("luminance_white");
												break;
											case 1:
												item.saveValue("luminance_red");
												break;
											case 2:
												item.saveValue("luminance_green");
												break;
											case 3:
												item.saveValue("luminance_blue");
												break;										
										}
										break;
									case 5:
										// channel
										switch (which)
										{
											case 0:
												item.saveValue("channel_red");
												break;
											case 1:
												item.saveValue("channel_green");
												break;
											case 2:
												item.saveValue("channel_blue");
												break;
											case 3:
												item.saveValue("channel_red_green");
												break;
											case 4:
												item.saveValue("channel_red_blue");
												break;
											case 5:
												item.saveValue("channel_green_blue");
												break;										
										}
										break;
								}
								
							}  
				    	}).show();
					}
				}
			}).show();
		}
		else if (type == CONFC_IMAGEREVIEW)
		{
    		new AlertDialog.Builder(context)
        	.setTitle(context.getString(R.string.conf_imagereview))
    		.setNegativeButton("Cancel", null)
	    	.setItems(new CharSequence[] { 
					context.getString(R.string.conf_imagereview_value_disabled),
					context.getString(R.string.conf_imagereview_value_0),
					context.getString(R.string.conf_imagereview_value_2),
					context.getString(R.string.conf_imagereview_value_4),
					context.getString(R.string.conf_imagereview_value_8),
					context.getString(R.string.conf_imagereview_value_15),
					context.getString(R.string.conf_imagereview_value_30)
			}, new DialogInterface.OnClickListener()
	    	{
	    		final ConfigurationItem item;
				{
					item = ConfigurationItem.this;
				}

				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Each stored token is the resource suffix getDisplayValue appends. For
					// example, position 4 saves "8", which is shown via
					// "conf_imagereview_value_8". Position 0 saves "disabled", not a number.
					switch (which)
					{
						case 0:
							item.saveValue("disabled");
							break;
						case 1:
							item.saveValue("0");
							break;
						case 2:
							item.saveValue("2");
							break;
						case 3:
							item.saveValue("4");
							break;
						case 4:
							item.saveValue("8");
							break;
						case 5:
							item.saveValue("15");
							break;
						case 6:
							item.saveValue("30");
							break;
					}
				}
			}).show();
		}
		else if (type == CONFC_STARTUPLIVEVIEW)
		{
    		new AlertDialog.Builder(context)
        	.setTitle(context.getString(R.string.conf_startupliveview))
    		.setNegativeButton("Cancel", null)
	    	.setItems(new CharSequence[] { 
					context.getString(R.string.conf_startupliveview_value_disabled),
					context.getString(R.string.conf_startupliveview_value_enabled)
			}, new DialogInterface.OnClickListener()
	    	{
	    		final ConfigurationItem item;
				{
					item = ConfigurationItem.this;
				}

				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// The tokens match the stored default "enabled" and the two resource suffixes
					// getDisplayValue looks up.
					if (which == 0)
					{
						item.saveValue("disabled");
					}
					else if (which == 1)
					{
						item.saveValue("enabled");
					}
				}
			}).show();
		}
		else if (type == CONFC_CONTCAPBTN)
		{
    		new AlertDialog.Builder(context)
        	.setTitle(context.getString(R.string.conf_contcapbtn))
    		.setNegativeButton("Cancel", null)
	    	.setItems(new CharSequence[] { 
					context.getString(R.string.conf_contcapbtn_value_switch),
					context.getString(R.string.conf_contcapbtn_value_hold)
			}, new DialogInterface.OnClickListener()
	    	{
	    		final ConfigurationItem item;
				{
					item = ConfigurationItem.this;
				}

				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// The default for this key is "switch", so a fresh install shows the first
					// choice.
					if (which == 0)
					{
						item.saveValue("switch");
					}
					else if (which == 1)
					{
						item.saveValue("hold");
					}
				}
			}).show();
		}
		else if (type == CONFC_BULBCAPBTN)
		{
    		new AlertDialog.Builder(context)
        	.setTitle(context.getString(R.string.conf_bulbcapbtn))
    		.setNegativeButton("Cancel", null)
	    	.setItems(new CharSequence[] { 
					context.getString(R.string.conf_bulbcapbtn_value_switch),
					context.getString(R.string.conf_bulbcapbtn_value_hold)
			}, new DialogInterface.OnClickListener()
	    	{
	    		final ConfigurationItem item;
				{
					item = ConfigurationItem.this;
				}

				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Uses the same two tokens as the continuous-capture row, but they are saved
					// under the separate "bulbcapbtn" key.
					if (which == 0)
					{
						item.saveValue("switch");
					}
					else if (which == 1)
					{
						item.saveValue("hold");
					}
				}
			}).show();
		}
		else
			ret = false;
		// False tells the caller that no dialog was opened for this item.
		return ret;
	}
}
