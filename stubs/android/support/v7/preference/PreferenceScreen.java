// Stand-in for the Support Library's PreferenceScreen: finds a preference (obfuscated c).
package android.support.v7.preference;

public class PreferenceScreen {
    private final PreferenceFragmentCompat fragment;

    PreferenceScreen(PreferenceFragmentCompat fragment) {
        this.fragment = fragment;
    }

    public Preference c(String key) {
        return fragment.a(key);
    }
}
