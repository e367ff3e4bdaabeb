/*
 * Runs the same tests once for each web screen named in screens(), each activity being looked up
 * by name in this package and expected to load its own asset page into R.id.webView1. The tests
 * reach the screen's WebViewClient and DownloadListener through Robolectric's ShadowWebView, call
 * them directly with made-up requests and errors, and read back loaded URLs, started intents,
 * toasts and dialogs. After checkActivities, startActivity fails for intents no registered
 * activity answers, which is how the missing-app paths are reached.
 */
package com.dalvitix.dev3.englishaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the web screens, each screen through the same steps. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreenTest {
    private static final String PACKAGE = "com.dalvitix.dev3.englishaudiobible";
    /** The screens whose code sends every link that is not a local page to the browser. */
    private static final List<String> EXTERNAL = Arrays.asList("Html141451", "Html68971");

    /**
     * The name pattern labels each run with its screen.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Each name is both an activity class in PACKAGE and the asset folder that holds its
        // index.html.
        for (String screen : new String[] {"Facebook26557", "Html113589", "Html120737", "Html120738",
                "Html140009", "Html141451", "Html141453", "Html22252", "Html39576", "Html68887", "Html68888",
                "Html68891", "Html68971"}) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    private final String screen;
    private final String page;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;

    public WebScreenTest(String screen) {
        this.screen = screen;
        this.page = "file:///android_asset/" + screen + "/index.html";
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        // Class.forName throws ClassNotFoundException for a name with no class; setup() takes the
        // activity through create, start and resume.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(PACKAGE + "." + screen);
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        // The fields keep the activity and view of the last open call; the other helpers read
        // them.
        webView = (WebView) activity.findViewById(R.id.webView1);
    }

    private WebViewClient client() {
        // The client is read from the WebView each time, so it is the one the screen set.
        return shadowOf(webView).getWebViewClient();
    }

    private static WebResourceRequest request(String url) {
        // Always main frame with a gesture; the error test therefore tells the page from an image
        // only by URL.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }

    /** Follows a link of the page; true when the screen kept it from the WebView. */
    private boolean follow(String url) {
        // shouldOverrideUrlLoading returning false leaves the load to the WebView.
        return client().shouldOverrideUrlLoading(webView, request(url));
    }

    private Intent started() {
        // Pops the next intent the activity started; null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Apps answer only what is registered with the package manager. */
    private static void checkActivities() {
        // With checking on, Robolectric's startActivity throws ActivityNotFoundException for an
        // intent that no registered activity resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    private static void installApp(String action, String scheme) {
        // Registers an activity with a filter for the action and scheme in the DEFAULT category,
        // which implicit intents need to resolve; an intent matches it only without a MIME type,
        // since the filter names none.
        ComponentName app = new ComponentName("org.example.app", "org.example.app.Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void showsItsPageAndTheNavigationPage() throws Exception {
        open(new Intent());
        // Both intents, without and with a NAVIGATION_PAGE of /index.html, load the same asset
        // page; opening the asset proves the page exists.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getAssets().open(screen + "/index.html"));

        open(new Intent().putExtra(PACKAGE + ".NAVIGATION_PAGE", "/index.html"));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryThenLeaves_refreshReloadsThePageShown() throws Exception {
        open(new Intent());
        // With history, the back key goes back in the WebView and the activity stays.
        shadowOf(webView).setCanGoBack(true);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        client().onPageStarted(webView, "https://www.example.com/", null);
        webView.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals("https://www.example.com/", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).setCanGoBack(false);
        // Without history the full back press, down and up, finishes the activity once the looper
        // has run.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageThatFailsShowsNoInternetWithRetryAndCancel() throws Exception {
        open(new Intent());
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        client().onPageStarted(webView, page, null);
        // A resource that is not the started page fails quietly; only the page's own error shows a
        // dialog.
        client().onReceivedError(webView, request("https://www.example.com/image.png"), error);
        assertNull("a failed image is not the page", ShadowAlertDialog.getLatestAlertDialog());

        client().onReceivedError(webView, request(page), error);
        // The failed page is replaced by about:blank, and the positive button, after idling, loads
        // the page again.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksGoToTheAppForTheirScheme() throws Exception {
        open(new Intent());
        // The number is cleaned of spaces and parentheses: "+1 (555) 0100" becomes tel:+15550100,
        // sent with ACTION_DIAL.
        assertTrue(follow("tel:+1 (555) 0100"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());

        // These schemes are passed on unchanged with ACTION_VIEW.
        for (String url : new String[] {"mailto:info@example.com", "geo:0,0?q=Jerusalem",
                "market://details?id=" + PACKAGE, "vnd.youtube:example"}) {
            assertTrue(url, follow(url));
            Intent view = started();
            assertEquals(url, Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        assertTrue(follow("sms:+15550100?body=Hello"));
        Intent sms = started();
        // sms links go out as ACTION_VIEW on the screens in EXTERNAL and as ACTION_SENDTO on the
        // others, the address kept as written.
        assertEquals(EXTERNAL.contains(screen) ? Intent.ACTION_VIEW : Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:+15550100?body=Hello", sms.getDataString());
    }

    @Test
    public void appLinksOpenTheNamedScreen_webLinksStayOrGoToTheBrowser() throws Exception {
        open(new Intent());
        assertTrue(follow("andromo://Html120737/index.html"));
        Intent link = started();
        assertEquals(PACKAGE + ".Html120737", link.getComponent().getClassName());
        assertEquals("/index.html", link.getStringExtra(PACKAGE + ".NAVIGATION_PAGE"));

        // The screen's own asset page is left to the WebView.
        assertFalse(follow(page));
        if (EXTERNAL.contains(screen)) {
            assertTrue(follow("https://www.example.com/"));
            assertEquals("https://www.example.com/", started().getDataString());
        } else {
            assertFalse(follow("https://www.example.com/"));
            assertNull(started());
        }
    }

    @Test
    public void aLinkNoAppAnswersShowsItsToast() throws Exception {
        open(new Intent());
        // No app is registered here, so none of these can be started; each link must still be kept
        // from the WebView and show its own toast, and an andromo link to an unknown screen names
        // the link.
        checkActivities();
        String[][] toasts = {
            {"tel:5550100", "No phone app is available."},
            {"mailto:info@example.com", "No email app is set up on this device."},
            {"geo:0,0", "No app is available to show the map location."},
            {"market://details?id=" + PACKAGE, "No app store is available."},
            {"vnd.youtube:example", "No app is available to open this link."},
            {"andromo://NoSuchScreen", "Could not open andromo://NoSuchScreen"},
        };
        for (String[] toast : toasts) {
            assertTrue(toast[0], follow(toast[0]));
            assertEquals(toast[0], toast[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadsGoToAViewerOfTheirTypeElseTheBrowser() throws Exception {
        open(new Intent());
        String file = "https://www.example.com/psalms.pdf";
        // Arguments are URL, user agent, content disposition, MIME type and length; without
        // checking, the typed viewer intent starts at once.
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 100);
        Intent viewer = started();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(file, viewer.getDataString());

        // Now only the https viewer from installApp resolves, and it names no type, so the PDF
        // intent finds nothing and the screen falls back to a plain ACTION_VIEW of the URL with no
        // type.
        checkActivities();
        installApp(Intent.ACTION_VIEW, "https");
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 100);
        Intent browser = started();
        assertNull(browser.getType());
        assertEquals(file, browser.getDataString());
    }

    @Test
    public void theShownPageIsKeptAcrossARotation() throws Exception {
        open(new Intent());
        // recreate destroys and rebuilds the activity as a rotation does; the new WebView must
        // report the URL pushed before.
        shadowOf(webView).pushEntryToHistory("https://www.example.com/");
        controller.recreate();
        WebView restored = (WebView) controller.get().findViewById(R.id.webView1);
        assertEquals("https://www.example.com/", restored.getUrl());
    }
}
