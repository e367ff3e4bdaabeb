// Stand-in for the Support Library's ListPreference, over android.preference.ListPreference
// (obfuscated f = getEntry).
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class ListPreference extends android.preference.ListPreference implements Preference {
    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void a(CharSequence summary) {
        setSummary(summary);
    }

    public CharSequence f() {
        return getEntry();
    }
}
