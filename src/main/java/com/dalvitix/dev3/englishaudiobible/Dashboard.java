/*
 * Configures the dashboard through three DashboardActivity hooks: the action bar stays, a content
 * ad is shown, and the screens come from the activity_000_classes array.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * The app's start: the dashboard listing the app's screens.
 */
public class Dashboard extends DashboardActivity {
    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean hasContentAd() {
        return true;
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
