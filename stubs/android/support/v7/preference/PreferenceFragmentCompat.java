// Stand-in for the Support Library's PreferenceFragmentCompat, over
// android.preference.PreferenceFragment: a() is onCreatePreferences, a(int) adds preferences
// from XML, a(String) finds one.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    protected final PreferenceManager a_4 = new PreferenceManager(new PreferenceScreen(this));

    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public void a(int preferencesResId) {
        addPreferencesFromResource(preferencesResId);
    }

    public Preference a(String key) {
        android.preference.Preference preference = findPreference(key);
        return preference instanceof Preference ? (Preference) preference : null;
    }
}
