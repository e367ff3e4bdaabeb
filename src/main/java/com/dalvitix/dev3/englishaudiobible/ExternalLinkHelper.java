/*
 * Builds and fires intents that leave the app, or that jump to one of its own screens. openUrl and
 * openAppLink start activities directly. sendEmail starts one and shows a toast when no email app
 * answers. createIntent and createShareIntent only build intents for the caller to start.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Intents that leave the app (browser, messaging, email, share) and the app's own links.
 */
public class ExternalLinkHelper {
    /** Opens the URL in the app that views it, usually the browser. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a non-Activity context start the viewer. No catch surrounds the call, so
        // when no app can view the URL, the caller receives ActivityNotFoundException.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** A message to the link's recipient, in the app for the link's scheme. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens an app link, scheme://Screen/page: the screen's class relative to the package, and
     * the page it shows from its assets. False when the app has no such screen.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        String page = uri.getPath();
        if (page != null && !page.isEmpty()) {
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.NAVIGATION_PAGE", page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void sendEmail(Context context, String address, String subject, String text) {
        // Only apps that handle mailto: answer ACTION_SENDTO, so the chooser lists email apps
        // alone; subject and text go as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_LONG).show();
        }
    }

    /** Shares the app's name. */
    public static Intent createShareIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name));
        // createChooser makes the system show its app picker every time, titled with the share
        // string.
        return Intent.createChooser(intent, activity.getString(R.string.options_menu_share));
    }
}
