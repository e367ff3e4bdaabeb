// Stand-in for the Support Library's ListPreference: android.preference.ListPreference, whose
// setSummary and getEntry the app calls.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class ListPreference extends android.preference.ListPreference implements Preference {
    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
