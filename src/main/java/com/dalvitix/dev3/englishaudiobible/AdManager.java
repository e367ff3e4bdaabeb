/*
 * Every ad hook here has an empty body, so screens may call load, refresh and stop in any order
 * and nothing changes. Only showInterstitial has an effect, and that effect is running its action.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad is shown, the ad area stays empty.
 */
public class AdManager {
    public static void showAd(Activity activity, LinearLayout layout) {
    }

    public static void update() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdSize size) {
    }

    public static void refresh() {
    }

    public static void stop(Activity activity) {
    }

    /** Shows an interstitial ad, then runs action; the stand-in shows none and runs it at once. */
    public static void showInterstitial(Activity activity, Runnable action) {
        // The action runs synchronously on the caller's thread before showInterstitial returns, so
        // any code after the call sees the action's effects.
        action.run();
    }
}
