package eu.chainfire.dslrcontroller;

import android.content.SharedPreferences;

/**
 * Forwards each shared preference change to loadPreferences, passing only the changed key.
 */
class PreferenceChangeListener2 implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    final LiveViewActivity activity;

    PreferenceChangeListener2(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedpreferences, String s)
    {
        activity.loadPreferences(s);
    }
}
