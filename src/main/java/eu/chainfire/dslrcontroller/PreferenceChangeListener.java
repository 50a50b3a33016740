/*
 * Refreshes the adapter's views on every preference change, whatever key changed.
 */
package eu.chainfire.dslrcontroller;

import android.content.SharedPreferences;

class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	final ConfigAdapter owner;
	
	PreferenceChangeListener(ConfigAdapter adapter) {
		owner = adapter;
	}
	
    @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    	owner.notifyDataSetChanged();
    }
}
