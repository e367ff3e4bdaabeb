/*
 * Always uses R.xml.podcast_prefs and the fragment's activity, so the fragment must be attached.
 * With readAgain false, later calls skip the file once the defaults have been set.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Sets up a preference screen.
 */
public class PreferenceHelper {
    /** Stores the screen's default values for the settings that have none yet. */
    public static void init(PreferenceFragmentCompat fragment) {
        PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.podcast_prefs, false);
    }
}
