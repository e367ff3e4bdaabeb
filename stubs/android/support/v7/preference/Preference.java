// Stand-in for the Support Library's Preference: the member the app calls on a framework
// preference.
package android.support.v7.preference;

public interface Preference {
    void setSummary(CharSequence summary);
}
