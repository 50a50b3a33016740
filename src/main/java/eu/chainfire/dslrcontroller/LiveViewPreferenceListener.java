/*
 * Forwards each shared preference change to the activity, which reloads the setting named by the
 * changed key; the preferences object is not used.
 */
package eu.chainfire.dslrcontroller;

import android.content.SharedPreferences;

class LiveViewPreferenceListener implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    final LiveViewActivity activity;

    LiveViewPreferenceListener(LiveViewActivity liveviewactivity)
    {
        super();
        activity = liveviewactivity;
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedpreferences, String s)
    {
        activity.loadPreferences(s);
    }
}
