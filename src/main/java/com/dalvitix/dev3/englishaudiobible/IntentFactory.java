/*
 * Both methods return the Uri they receive, unchanged.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.net.Uri;

/**
 * The URI a web screen hands to another app. Nothing in the app says what the key passed with
 * each URI means, so the URI goes out as the page gave it.
 */
public class IntentFactory {
    public static Uri buildUri(Uri uri, int key) {
        return uri;
    }

    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
