package com.dalvitix.dev3.englishaudiobible;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Sets up a preference screen.
 */
public class PreferenceHelper {
    public static void init(PreferenceFragmentCompat fragment) { throw new UnsupportedOperationException("TODO"); }
}
