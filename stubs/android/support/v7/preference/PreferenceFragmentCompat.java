// Stand-in for the Support Library's PreferenceFragmentCompat, over
// android.preference.PreferenceFragment, which brings addPreferencesFromResource and
// getPreferenceScreen; findPreference hands back the preference as the Support Library's type.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No root key: the app's fragment is made without arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    public Preference findPreference(String key) {
        android.preference.Preference preference = super.findPreference(key);
        // A preference that is found but does not implement this interface comes back null, while
        // the library returns whatever it finds.
        return preference instanceof Preference ? (Preference) preference : null;
    }
}
