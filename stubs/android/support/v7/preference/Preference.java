// Stand-in for the Support Library's Preference: the members the app calls on a framework
// preference (obfuscated a = setSummary).
package android.support.v7.preference;

public interface Preference {
    void a(CharSequence summary);
}
