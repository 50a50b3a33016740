/*
 * Keeps a SystemUiHelper's dim state in step with its preference: on any change, even of another
 * key, it rereads helper.preferenceKey (default false) and applies it through setDimmed; a null
 * key on either side is ignored.
 */
package eu.chainfire.libdslr;

import android.content.SharedPreferences;

class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	final SystemUiHelper helper;

	PreferenceChangeListener(final SystemUiHelper helper) {
		this.helper = helper;
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		if ((key != null) && (helper.preferenceKey != null)) {
			helper.setDimmed(sharedPreferences.getBoolean(helper.preferenceKey, false));
		}
	}
}
