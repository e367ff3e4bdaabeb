/*
 * Sorts link URIs by scheme and formats them for dialing and display, so the web screens can
 * decide where a link goes and how its URL appears in a toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.net.Uri;

/**
 * How the web screens sort and show the links of a page.
 */
public class UrlUtils {
    private static final int DISPLAY_LENGTH = 60;

    /** A link to a screen of this app. */
    public static boolean isAppLink(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /** A page only the WebView shows: the bundled pages, blank and inline ones. */
    public static boolean isLocalUri(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme);
    }

    /** The number of a tel: link, without the spaces, dashes and brackets around its digits. */
    public static Uri toDialUri(Uri uri) {
        // Keeps digits and + * # , ; and then encodes every character except + * , ; so that #
        // becomes %23. For example, "tel:+44 (20) 7946-0000" gives "tel:+442079460000".
        return Uri.parse("tel:" + Uri.encode(uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;]", ""), "+*,;"));
    }

    public static String getDisplayUrl(Uri uri) {
        // Decodes percent escapes, so "%20" shows as a space.
        return Uri.decode(uri.toString());
    }

    /** Shortens a long URL for a toast. */
    public static String formatUrl(String url) {
        // The result never exceeds 60 chars: a 100-char URL becomes its first 59 chars plus one
        // ellipsis character.
        return url.length() <= DISPLAY_LENGTH ? url : url.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
    }
}
