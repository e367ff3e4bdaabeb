// Stand-in for the Android Support Library's AppCompatActivity: the members the app calls,
// handed on to android.app.Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    /**
     * setActionBar needs API 21, while the library's version also works on older releases.
     */
    public void setSupportActionBar(android.support.v7.widget.Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public android.support.v4.app.FragmentManager getSupportFragmentManager() {
        return new android.support.v4.app.FragmentManager(getFragmentManager());
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
