// Stand-in for the Android Support Library's AppCompatActivity: the members the app calls,
// handed on to android.app.Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
