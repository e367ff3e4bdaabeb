/*
 * Gives every screen one lifecycle built from abstract hooks. onCreate lays out the content and
 * sets the title, onStart logs a "Show" event under the screen's type and title, onResume reloads
 * ads only when the helper is on, and the Home item closes the screen. A subclass calls
 * super.onCreate first and then looks up its views, so they must already exist once
 * setContentLayout has run. onPostCreate hands -1 for both toolbar colours to applyColors.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lays out the content through setContentLayout() and shows
 * the Up button on every screen that is not a root; the hooks below are filled by each screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether the helper for a provider key is on; the app is built with the provider
     * "none".
     */
    public static class ActivityHelper {
        public boolean isEnabled(Activity activity, String provider) {
            // Any key other than the literal "none" counts as on. For example, isEnabled(a,
            // "none") is false, so a screen asking with "none" never has refreshAds called from
            // onResume.
            return !"none".equals(provider);
        }
    }

    protected abstract boolean isHelperEnabled();

    protected abstract boolean isRootActivity();

    protected abstract String getActivityTitle();

    /** The analytics category of the screen. */
    protected abstract String getActivityType();

    public abstract String[] getActivityClasses();

    protected abstract void setContentLayout();

    /** Toolbar colours handed to the screen; -1 means none. */
    protected void applyColors(int backgroundColor, int themeColor) {
    }

    public void refreshAds() {
    }

    protected void setActivityTitle(int resId) {
        setTitle(resId);
    }

    /** Adds the items common to all screens; the screens call it last in onCreateOptionsMenu. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set inside the base onCreate, so a subclass's findViewById calls after
        // super.onCreate find the layout's views.
        setContentLayout();
        setTitle(getActivityTitle());
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(!isRootActivity());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyColors(-1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackEvent(getActivityType(), "Show", getActivityTitle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isHelperEnabled()) {
            refreshAds();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up item finishes the screen instead of starting a parent activity, so the back
            // stack decides which screen appears next.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
