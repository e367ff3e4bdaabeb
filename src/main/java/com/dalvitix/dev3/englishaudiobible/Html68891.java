/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, a restored
 * session, or a start URL from string resources, and shows a banner ad below it. The inner
 * WebPageClient tracks the current and last URL and drives the refresh action view while pages
 * load. It also routes special schemes such as app links, sms, mailto, geo, market, tel and
 * vnd.youtube out to other apps instead of loading them. WebChromeHandler answers database quota
 * and geolocation prompts. A geolocation prompt that lacks runtime permission is parked in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult, with request code 1,
 * resolves it.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html68891 extends AndromoActivity {
    /**
     * Assigned in onCreate; the menu handler and the reflective lifecycle helper both null-check
     * it.
     */
    WebView webView;
    /**
     * Set when the options menu is built and null before then, so every use of it guards against
     * null.
     */
    MenuItem refreshItem;
    int defaultIndex = -1;
    /**
     * Last URL whose load started, with about:blank excluded; used by refresh and by the
     * no-connection dialog to tell whether the failing URL is the page itself.
     */
    private String currentUrl;
    private int unusedIndex = -1;
    /**
     * When true, sms links skip the chooser path and every non-local URL is redirected to an
     * external app instead of loading in the WebView.
     */
    private boolean externalAppsOnly = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
     * mid-load still shows the loading state.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handling; when false, every page
     * prompt is denied without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Held across the asynchronous permission request so the page's prompt can be answered once
     * the user decides.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Requested together under request code 1, the same code that onRequestPermissionsResult
     * matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so all instances of this activity share one helper.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        // The shared static helper decides, given this activity and a fixed key string.
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity class names comes from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html68891_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // This layout must provide webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html68891_activity_title);
        // Empty default; if the intent lacks the extra, getStringExtra returns null, and the later
        // check treats null and empty alike as no page.
        String startPage = "";

        // The CookieSyncManager instance must exist before the getInstance calls in onPause,
        // onResume and onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeHandler());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance exist only from Lollipop, hence the
        // version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is only set on versions above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // The WebView does not save downloads itself; the URL goes to any app that can view the
        // MIME type, and ExternalLinkHelper.openUrl is the fallback when none matches.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    ExternalLinkHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        
        Intent startIntent = getIntent();

        if (startIntent != null) {
            startPage = startIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.NAVIGATION_PAGE");
        }

        if (startPage != null && !startPage.equals("")) {
            String assetDirectory = "Html68891";
            String navAssetLocation = "file:///android_asset/" + assetDirectory + startPage;
            webView.loadUrl(navAssetLocation);
        } else if (savedInstanceState != null) {
            // Brings back the history that onSaveInstanceState stored with saveState.
            webView.restoreState(savedInstanceState);
        } else {
            // The string resource is used directly as the URL to load.
            String webViewContent = getString(R.string.Html68891_webview_content);
            webView.loadUrl(webViewContent);
        }

        // refreshAds repeats this same call to reload the banner into contentAdLayout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.BANNER);
        
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView's back/forward list in the bundle that onCreate later hands to
        // restoreState.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the code the geolocation flow in WebChromeHandler uses for its requests.
        switch (requestCode) {
            case 1:
                // The result is only consumed when a geolocation prompt is waiting; otherwise
                // control falls through to super.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean allowed = false;

                    // Allowed only if every result is granted, and an empty results array counts
                    // as denied. For example {GRANTED, DENIED} gives false.
                    if (grantResults.length > 0) {
                        allowed = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                allowed = false;
                                break;
                            }
                        }
                    }

                    // The final false asks the WebView not to retain the decision, so the origin
                    // is asked again on its next prompt.
                    pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
                    // Cleared so later results with code 1 fall through to super.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;

                    // Returning here keeps super from also handling a result already consumed.
                    return;
                }
                break;

            default:
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Expands the refresh item's action view as a loading indicator; this does nothing before the
     * menu exists.
     */
    protected final void showLoadingState() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; only with no history left does the activity
        // handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can expand and collapse its action view.
        refreshItem = menu.findItem(R.id.refresh);
    
        // The menu may be built after a page has already started loading, so the indicator is
        // shown at once in that case.
        if (loading) {
            showLoadingState();
        }
    
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh loads currentUrl rather than calling reload(). After the error path has swapped
        // in about:blank, this retries the failed page. reload() is used only when no page has
        // started.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Calls WebView.onPause by name; if the method is missing or throws, the exception is
        // swallowed and the activity carries on.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.BANNER);
    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it, passing a null argument
     * array for no arguments; it does nothing before webView is created.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            Object[] args = null;
            try {
                WebView.class.getMethod(name).invoke(webView, args);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    private final class WebPageClient extends WebViewClient {
        /**
         * Last URL handled or sent out by handleUrl; its about:blank branch replays this value.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL is the current page, so failed sub-resources with other
         * URLs show no dialog. It blanks the page, then offers Retry, which reloads currentUrl.
         */
        private void showNoConnectionDialog(final WebView view, final String urlToOpen) {
            if (currentUrl != null && currentUrl.equals(urlToOpen)) {
                view.loadUrl("about:blank");

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html68891.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) view.loadUrl(currentUrl);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the real page after the error path blanks
            // it, so Retry and refresh still target it.
            if (! url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            showLoadingState();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing history once the blank page finishes makes the back key fall through to the
            // activity rather than step back through history.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String urlToOpen) {
            showNoConnectionDialog(view, urlToOpen);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Both error callbacks converge on the same dialog, passing the request URL as a
            // string.
            showNoConnectionDialog(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true cancels the load, and lastUrl
            // records the value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            // True means the app handled the URL and the WebView must not load it; false lets the
            // WebView load it.
            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        private boolean launchIntent(String intentType, Uri uri, int errorMessageResId) {
            // lastUrl is updated before the attempt, so it names the link even if no app takes it.
            lastUrl = uri.toString();
            Intent intent;

            try {
                intent = new Intent(intentType, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                // Any exception is caught, not only a missing app; the toast appears only for a
                // nonzero message id, and handleUrl ignores the returned false.
                if (errorMessageResId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * This sends an sms or smsto URI through ExternalLinkHelper. Any failure to start it shows the
         * generic no-app toast.
         */
        private boolean openWithChooser(Uri uri, String scheme) {
            // As in launchIntent, lastUrl records the sms link before the attempt, whatever the
            // outcome.
            lastUrl = uri.toString();
            Intent intent;

            try {
                intent = ExternalLinkHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Checks run in a fixed order and the first match wins: app links, then sms, mailto, geo,
         * market, vnd.youtube and tel, then the external-only redirect, then the exact webkit
         * asset URL, then the about:blank replay, and finally a plain WebView load.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // Open these URLs in an external app
            if (UrlUtils.isAppLink(uri)) {
                // A failed app-link launch shows a toast with the display form of the URL; the
                // link is still consumed and lastUrl still updated.
                if (! ExternalLinkHelper.openAppLink(Html68891.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT)
                                .show();
                }
                lastUrl = uri.toString();
                return true;
            }
            
            // Handle sms links manually
            if (! externalAppsOnly) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    // Each special scheme passes through IntentFactory.buildUri with a fixed
                    // numeric second argument before it is launched.
                    uri = IntentFactory.buildUri(uri, 5432);
                    openWithChooser(uri, scheme);
                    return true;
                }
            }

            // Handle mailto links manually
            if ("mailto".equals(scheme)) {
                uri = IntentFactory.buildUri(uri, 5418);
            	// The launch result is ignored, so the mailto link is consumed even when no mail
            	// app exists; the toast is the only feedback.
            	launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            }

            // Handle other known schemes
            if ("geo".equals(scheme)) {
            	launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            if ("tel".equals(scheme)) {
                // tel links become a dial URI and use ACTION_DIAL, which opens the dialer with the
                // number rather than placing a call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // Handle external app requests
            if (externalAppsOnly) {
                Uri redirectedUri = null;
                String redirectedUrl = null;
                try {
                    // Even in external-only mode, local URIs stay in the WebView.
                    if (UrlUtils.isLocalUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    // An exception from toExternalUri or anything else lands in the outer catch. A
                    // missing app for the redirected URL is handled just below, and the method
                    // still returns true.
                    redirectedUri = IntentFactory.toExternalUri(uri);
                    redirectedUrl = redirectedUri.toString();
                    try {
                        ExternalLinkHelper.openUrl(view.getContext(), redirectedUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = redirectedUrl;
                    return true;
                } catch (Exception ex) {
                    // The outer catch picks which URL the failure toast shows: the original for
                    // local URIs, the redirected one if it was computed, otherwise the original.
                    // lastUrl tracks the same choice.
                    if (UrlUtils.isLocalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    } else {
                        if (redirectedUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(redirectedUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = redirectedUrl;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = urlString;
                        }
                    }
                }
                return true;
            }

            // Never intercept file:///android_asset/webkit/ links
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }
            
            // Intercept about:blank page loads to handle other URL schemes (andromo://, etc.)
            if ("about:blank".equalsIgnoreCase(urlString)) {
                uri = Uri.parse(lastUrl);
                if (uri != null) {
                    scheme = uri.getScheme();
                }

                // Only these scheme names count; lastUrl with any other scheme, such as http, is
                // simply reloaded.
                boolean shouldHandleUrl =
                        "andromo".equals(scheme) ||
                        "tel".equals(scheme) ||
                        "mailto".equals(scheme) ||
                        "geo".equals(scheme) ||
                        "market".equals(scheme) ||
                        "vnd.youtube".equals(scheme) ||
                        "sms".equals(scheme) ||
                        "smsto".equals(scheme);

                if (shouldHandleUrl) {
                    handleUrl(view, uri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }
            
            // For all other URLs including file:///android_asset links
            lastUrl = urlString;
            return false;
        }
    }

    private final class WebChromeHandler extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overflow grants twice the estimated size; an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                boolean hasFineLocation = ContextCompat.checkSelfPermission(Html68891.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean hasCoarseLocation = ContextCompat.checkSelfPermission(Html68891.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // Both fine and coarse location must already be granted to allow at once;
                // otherwise both are requested.
                if (hasFineLocation && hasCoarseLocation) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any request so onRequestPermissionsResult can answer the page
                    // later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // A rationale is shown if the system says either permission warrants an
                    // explanation.
                    boolean showRationale =
                            ActivityCompat.shouldShowRequestPermissionRationale(Html68891.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html68891.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (showRationale) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.

                        String rationale = getString(R.string.location_permission_request);

                        // OK requests both permissions under code 1, and the answer arrives in
                        // onRequestPermissionsResult; Cancel denies the page immediately.
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html68891.this,
                                                locationPermissions,
                                                1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with back or an outside tap counts as a denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html68891.this);
                        builder.setMessage(rationale)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Html68891.this,
                                locationPermissions,
                                1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
}
