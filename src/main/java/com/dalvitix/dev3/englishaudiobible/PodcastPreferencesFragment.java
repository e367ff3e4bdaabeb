package com.dalvitix.dev3.englishaudiobible;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Podcast preferences
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The {@link ListPreference} for the default play mode setting
     */
    private ListPreference playModePreference;

    /**
     * The cast throws ClassCastException if the DEFAULT_PLAY_MODE preference in the XML is not a
     * ListPreference.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.podcast_prefs);

        // Initialize the preferences
        PreferenceHelper.init(this);

        // Find the play mode preference
        playModePreference = (ListPreference) getPreferenceScreen().findPreference(PodcastPreferences.DEFAULT_PLAY_MODE);
    }

    /**
     * Updates the summary of a changed list preference
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Get the pref that changed
        Preference pref = findPreference(key);

        // If it's a list setting
        if (pref instanceof ListPreference) {
            // Only list preferences get their summary updated; other types keep theirs.
            pref.setSummary(((ListPreference) pref).getEntry());
        }
    }

    /**
     * Set up a listener whenever a key changes
     */
    @Override
    public void onResume() {
        // The listener is only registered between onResume and onPause, so changes made while
        // paused are picked up here instead.
        super.onResume();

        // Update the description of the play mode
        playModePreference.setSummary(playModePreference.getEntry().toString());

        // Get preferences object
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            // Listen for changes
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Stop watching for changes to the preferences
     */
    @Override
    public void onPause() {
        // Matches the registration in onResume, so each resume adds only one listener and none
        // stays active while paused.
        super.onPause();

        // Get preferences object
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
}
