/*
 * Wraps an activity and an intent in a Runnable, so that whoever holds the action decides when the
 * activity starts.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity when run: the action a screen hands to AdManager.showInterstitial. */
public class StartActivityAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public StartActivityAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Each run starts the activity again with the same Intent object.
        activity.startActivity(intent);
    }
}
