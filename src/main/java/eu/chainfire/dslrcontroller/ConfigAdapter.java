/*
 * Builds the list of settings rows for the live view screen and renders each row. The rows come
 * from a fixed SettingItem array, in display order. Literal items appear as section dividers, and
 * the other items show a title plus their current value. A preference change listener is
 * registered on the default SharedPreferences in the constructor and unregistered in finalize.
 * Each row view carries its SettingItem as its tag, so code that receives the view can get the
 * item back from it.
 */
package eu.chainfire.dslrcontroller;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ConfigAdapter extends ArrayAdapter<SettingItem> {
	/**
	 * Obtained once in the constructor and reused for every row that has no recycled view.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Kept so finalize can reach the same default SharedPreferences the listener was registered
	 * on.
	 */
	private Activity activity = null;

    /**
     * Built during field initialisation, before the constructor body runs. The same instance must
     * be passed to both register and unregister, because a different instance would not be
     * removed.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new PreferenceChangeListener(this);

	/**
	 * Takes a LiveViewActivity rather than any Activity because buildItems needs it. The item
	 * array is built before super() returns, so it cannot use instance fields.
	 */
	public ConfigAdapter(LiveViewActivity activity) {
		super(activity, R.layout.listview_configuration_item, buildItems(activity));

		this.activity = activity;

		inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// From here on, preference changes reach PreferenceChangeListener, which holds this
		// adapter.
		PreferenceManager.getDefaultSharedPreferences(this.activity).registerOnSharedPreferenceChangeListener(preferenceListener);
	}

    /**
     * Array order is display order. Each literal entry heads the settings that follow it, up to
     * the next literal. The numeric codes are passed to SettingItem.createSetting unchanged. The
     * configuration entries pass null as their description.
     */
    private static SettingItem[] buildItems(LiveViewActivity activity) {
        return new SettingItem[]{
            SettingItem.createLiteralSetting(activity, "Options"),
            SettingItem.createSetting(activity,
                    4097,
                    activity.getString(R.string.conf_go_imagereview_title),
                    activity.getString(R.string.conf_go_imagereview_description)),
            SettingItem.createSetting(activity,
                    4098,
                    activity.getString(R.string.conf_go_imagereview_follow_title),
                    activity.getString(R.string.conf_go_imagereview_follow_description)),
            SettingItem.createSetting(activity,
                    4099,
                    activity.getString(R.string.conf_go_timed_bulb_title),
                    activity.getString(R.string.conf_go_timed_bulb_description)),
            SettingItem.createSetting(activity,
                    4100,
                    activity.getString(R.string.conf_go_hdr_title),
                    activity.getString(R.string.conf_go_hdr_description)),
            SettingItem.createSetting(activity,
                    4101,
                    activity.getString(R.string.conf_go_focus_bracket_title),
                    activity.getString(R.string.conf_go_focus_bracket_description)),
            SettingItem.createSetting(activity,
                    4102,
                    activity.getString(R.string.conf_go_timelapse_title),
                    activity.getString(R.string.conf_go_timelapse_description)),
            SettingItem.createSetting(activity,
                    4103,
                    "Bramper",
                    "Not yet implemented"),
            SettingItem.createSetting(activity,
                    4104,
                    activity.getString(R.string.conf_go_fullscreen_title),
                    activity.getString(R.string.conf_go_fullscreen_description)),
            SettingItem.createSetting(activity,
                    4105,
                    activity.getString(R.string.conf_go_wifi_passthrough_title),
                    activity.getString(R.string.conf_go_wifi_passthrough_description)),
            SettingItem.createSetting(activity,
                    4106,
                    activity.getString(R.string.conf_go_camera_info_title),
                    activity.getString(R.string.conf_go_camera_info_description)),
            SettingItem.createSetting(activity,
                    4107,
                    activity.getString(R.string.conf_go_sync_time_title),
                    activity.getString(R.string.conf_go_sync_time_description)),
            SettingItem.createLiteralSetting(activity, "Configuration - Camera"),
            SettingItem.createSetting(activity,
                    61441,
                    activity.getString(R.string.conf_image_quality_title),
                    null),
            SettingItem.createSetting(activity,
                    61442,
                    activity.getString(R.string.conf_video_quality_title),
                    null),
            SettingItem.createSetting(activity,
                    61450,
                    activity.getString(R.string.conf_silent_shooting_title),
                    null),
            SettingItem.createSetting(activity,
                    61451,
                    activity.getString(R.string.conf_strobe_recharge_title),
                    null),
            SettingItem.createSetting(activity,
                    61452,
                    activity.getString(R.string.conf_focus_pull_title),
                    null),
            SettingItem.createLiteralSetting(activity, "Configuration - Liveview"),
            SettingItem.createSetting(activity,
                    61443,
                    activity.getString(R.string.conf_liveview_resolution_title),
                    null),
            SettingItem.createSetting(activity,
                    61444,
                    activity.getString(R.string.conf_renderer_quality_title),
                    null),
            SettingItem.createSetting(activity,
                    61445,
                    activity.getString(R.string.conf_renderer_framelimit_title),
                    null),
            SettingItem.createSetting(activity,
                    61446,
                    activity.getString(R.string.conf_filter_title),
                    null),
            SettingItem.createSetting(activity,
                    61447,
                    activity.getString(R.string.conf_mirroring_title),
                    null),
            SettingItem.createSetting(activity,
                    61460,
                    activity.getString(R.string.conf_bt601_title),
                    null),
            SettingItem.createLiteralSetting(activity, "Configuration - Review"),
            SettingItem.createSetting(activity,
                    61448,
                    activity.getString(R.string.conf_imagereview_title),
                    null),
            SettingItem.createSetting(activity,
                    61449,
                    activity.getString(R.string.conf_followshot_timeout_title),
                    null),
            SettingItem.createLiteralSetting(activity, "Configuration - Storage"),
            SettingItem.createSetting(activity,
                    61453,
                    activity.getString(R.string.conf_storage_location_title),
                    null),
            SettingItem.createSetting(activity,
                    61454,
                    activity.getString(R.string.conf_storage_location_local_title),
                    null),
            SettingItem.createSetting(activity,
                    61455,
                    activity.getString(R.string.conf_storage_gallery_title),
                    null),
            SettingItem.createLiteralSetting(activity, "Configuration - Controls"),
            SettingItem.createSetting(activity,
                    61456,
                    activity.getString(R.string.conf_startupliveview_title),
                    null),
            SettingItem.createSetting(activity,
                    61457,
                    activity.getString(R.string.conf_contcapbtn_title),
                    null),
            SettingItem.createSetting(activity,
                    61458,
                    activity.getString(R.string.conf_bulbcapbtn_title),
                    null),
            SettingItem.createLiteralSetting(activity, "Misc"),
            SettingItem.createSetting(activity,
                    61459,
                    activity.getString(R.string.conf_nightmode_title),
                    activity.getString(R.string.conf_nightmode_description)),
            SettingItem.createSetting(activity,
                    4108,
                    activity.getString(R.string.follow_pref_title),
                    activity.getString(R.string.follow_pref_desc))
        };
    }

	/**
	 * Unregisters the listener only when the garbage collector finalizes the adapter, so the
	 * listener stays registered for as long as the adapter is reachable.
	 */
	@Override
	protected void finalize() throws Throwable {
		PreferenceManager.getDefaultSharedPreferences(this.activity).unregisterOnSharedPreferenceChangeListener(preferenceListener);
		super.finalize();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			// Inflated without a parent; the list attaches the returned view itself.
			view = inflater.inflate(R.layout.listview_configuration_item, null);
		}

		SettingItem item = getItem(position);
		// Replaces any tag left on a recycled view, so the tag always matches the item currently
		// shown.
		view.setTag(item);

		TextView divider = (TextView)view.findViewById(R.id.divider);
		TextView title = (TextView)view.findViewById(R.id.title);
		TextView description = (TextView)view.findViewById(R.id.description);

		// A literal item shows only the divider, and a normal item shows only title and
		// description. All three visibilities are set so a reused row does not keep the other
		// kind's layout.
		divider.setVisibility(item.literal ? View.VISIBLE : View.GONE);
		title.setVisibility(item.literal ? View.GONE : View.VISIBLE);
		description.setVisibility(!item.literal ? View.VISIBLE : View.GONE);

		if (item.literal) {
			divider.setText(item.title);
		} else {
			title.setText(item.title);
			// The second line shows the item's current value from getDisplayValue, not a static
			// description.
			description.setText(item.getDisplayValue());
		}
		
		return view;
	}
}
