// Stand-in for the Support Library's PreferenceManager: the default preferences, and the screen
// of a PreferenceFragmentCompat (obfuscated field c).
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    public final PreferenceScreen c;

    PreferenceManager(PreferenceScreen screen) {
        c = screen;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
