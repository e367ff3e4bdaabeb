package com.dalvitix.dev3.englishaudiobible;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Edit settings
 */
public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics is initialised before the screen starts in onStart.
        Analytics.init(this);

        // Set the content
        setContentView(R.layout.podcast_preferences_layout);

        // Show the preferences UI
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        // replace() rather than add(), so when the activity is recreated the restored fragment is
        // swapped out, not stacked under a new one.
        fm.beginTransaction()
            .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
            .commit();

        // Enable the up button
        toolbar = (android.support.v7.widget.Toolbar)findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only if the layout has one; otherwise
        // getSupportActionBar() may return null, which is checked below.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.a();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.c();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.b();
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    /**
     * Get the default play mode
     *
     * @return The default play mode
     */
    public static PlayerType getDefaultPlayMode(final Context context) {
        // STREAM is used when nothing is stored.
        PlayerType mode = PlayerType.STREAM;

        // Get preferences object
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null) {
            // Get the default play mode
            final String defaultPlayMode = sp.getString(DEFAULT_PLAY_MODE, PlayerType.STREAM.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlayerType name.
            mode = PlayerType.valueOf(defaultPlayMode);
        }

        return mode;
    }

    /**
     * Called when an item in the options menu is selected. The up button finishes the activity
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity, returning to whatever opened it. The item is still passed to
        // super afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.startScreen(this, "Podcast Settings");

    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.stop(this);
        Analytics.stopScreen(this);
    }

    @Override
    protected void onResume() { super.onResume(); }

    /**
     * The name of the preference containing the default playback type setting
     */
    public static final String DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";
}
