/*
 * Runs as a JUnit test only to drive the app and record what it shows. start() builds the launcher
 * activity; when a screen is named it clicks that dashboard row and builds the activity the click
 * asked for, with host.StandInHost and Host.start set up first and Host.drain after, and may hand
 * it to tapRow for a second click. The activity reached last has its visible texts printed by
 * printTexts and printPage and its decor view drawn into a PNG; the host kept in standInHost is
 * stopped at the very end.
 */
package com.dalvitix.dev3.englishaudiobible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric: launches the manifest's launcher activity, or taps the
 * dashboard entry named by -Dscreen (with the app's services run by Host) and then, with -Dtap=N,
 * row N of that screen's list, prints the texts shown and writes a PNG screenshot to -Dshot
 * (default target/screen.png). A screen whose playlist names the stand-in host (stubs/host) gets
 * it running, on the port that R.string.track_remote names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage gives null when the manifest has no launcher activity, and
        // launch.getComponent() then throws NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            String[] entries = activity.getResources().getStringArray(R.array.activity_000_classes);
            android.widget.ListView list = (android.widget.ListView) activity.findViewById(R.id.recycler);
            // A name that is not in the array gives -1; getChildAt then returns null and
            // performClick throws NullPointerException.
            int index = java.util.Arrays.asList(entries).indexOf(screen);
            // The ListView holds views only for rows on screen, so the row is scrolled in, layout
            // is run by idling, and the child index is the row less the first visible one: row 12
            // with row 10 first visible is child 2.
            list.setSelection(index);
            shadowOf(Looper.getMainLooper()).idle();
            list.getChildAt(index - list.getFirstVisiblePosition()).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Pops the intent that the click asked Robolectric to start; null when the click
            // started nothing, and then the dashboard itself is printed and drawn.
            Intent next = shadowOf(activity).getNextStartedActivity();
            System.out.println("started: " + next);
            if (next != null && next.getComponent() != null) {
                // Both are set up before the next activity is built, so they are in place while it
                // is created and resumed.
                standInHost = startStandInHostIfNamed(activity, screen);
                Host.start();
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                Host.drain();
                String tap = System.getProperty("tap", "");
                if (!tap.isEmpty()) {
                    // A tap value that is not a whole number throws NumberFormatException.
                    activity = tapRow(activity, Integer.parseInt(tap));
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The decor view's laid-out size sets the PNG size; a width or height of zero makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String shot = System.getProperty("shot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + shot);
        if (standInHost != null) {
            standInHost.stop();
        }
    }

    /**
     * Kept on the instance so start() can stop it after the screenshot; stays null when no
     * playlist entry matched.
     */
    private host.StandInHost standInHost;

    /**
     * Taps the row at position of the screen's list and starts the screen that the tap opens (a
     * Podcast screen's row opens its Episode screen); returns the screen shown then.
     */
    private static Activity tapRow(Activity activity, int position) throws Exception {
        android.widget.ListView list = (android.widget.ListView) activity.findViewById(R.id.recycler);
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("tapped row " + position + ", started: " + next);
        // With no activity to open, the caller keeps the current screen.
        if (next == null || next.getComponent() == null) {
            return activity;
        }
        Activity opened = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        Host.drain();
        return opened;
    }

    /** Starts the stand-in host if an entry of the screen's playlist is on it; null if none is. */
    private static host.StandInHost startStandInHostIfNamed(Activity activity, String screen) throws IOException {
        Uri remote = Uri.parse(activity.getString(R.string.track_remote));
        String base = remote.getScheme() + "://" + remote.getAuthority() + "/";
        // Looks up the array named screen plus _track_files; getIdentifier gives 0 when there is
        // none, and the screen then has no playlist to check.
        int files = activity.getResources().getIdentifier(screen + "_track_files", "array", activity.getPackageName());
        if (files != 0) {
            for (String file : activity.getResources().getStringArray(files)) {
                // The first matching entry starts the host; later entries are not read.
                if (file.startsWith(base)) {
                    System.out.println("stand-in host: " + base);
                    return host.StandInHost.start(remote.getPort());
                }
            }
        }
        return null;
    }

    /** Robolectric draws no web page: prints the page's address and, for a bundled one, its text. */
    private static void printPage(View view, String url) {
        System.out.println("  page: " + url);
        String assets = "file:///android_asset/";
        if (url != null && url.startsWith(assets)) {
            try (InputStream in = view.getContext().getAssets().open(url.substring(assets.length()))) {
                String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // (?s) lets . span lines so the whole head goes in one step; every remaining tag
                // is then stripped, each line trimmed and blank ones dropped. Entities are left as
                // written.
                for (String line : html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]*>", "").split("\n")) {
                    if (!line.trim().isEmpty()) {
                        System.out.println("    " + line.trim());
                    }
                }
            } catch (IOException e) {
                // A page that cannot be read is reported inline, so the screenshot is still
                // written.
                System.out.println("    (" + e + ")");
            }
        }
    }

    private static void printTexts(View view) {
        // Walks the tree depth first in child order; a view that is not VISIBLE hides its whole
        // subtree, and empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof WebView) {
            printPage(view, ((WebView) view).getUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
