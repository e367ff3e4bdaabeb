/*
 * Hosts one WebView screen whose first page comes from a navigation extra naming a bundled asset,
 * from saved WebView state, or from a string resource, and shows a banner ad below it. Two inner
 * clients drive behaviour: ChromeClient answers database-quota and geolocation prompts, and
 * PageClient tracks the current URL, drives the refresh animation and shows a retry dialog on load
 * errors. PageClient also sends dial, mail, map, store, video and SMS links to other apps. A
 * geolocation prompt that needs a runtime permission is parked in two fields until
 * onRequestPermissionsResult receives request code 1 and answers it.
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

import com.dalvitix.dev3.englishaudiobible.AdConfig.AdSize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Activity that fills the webview_main layout with a configured WebView. It remembers the page
 * being shown so refresh and retry can reload it even after an error page has been replaced with
 * about:blank.
 */
public class Html68887 extends AndromoActivity {
    /**
     * Assigned only in onCreateOptionsMenu, so it stays null until the menu exists; every use is
     * null-checked.
     */
    MenuItem refreshItem;
    /**
     * URL of the last page that started loading, except about:blank. Refresh and the retry dialog
     * reload it, so it must survive the blank page shown after an error.
     */
    private String currentUrl;
    WebView webView;
    int savedIndex = -1;
    private int lastIndex = -1;
    /**
     * When true, links that are not local are opened outside the WebView, and the SMS chooser
     * branch in handleUrl is skipped so SMS links reach the external-handler branch instead.
     */
    private boolean useExternalHandler = false;
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and whether ChromeClient grants or
     * denies location prompts.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings in onCreate, so they are turned on or off
     * together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation callback while a runtime permission request or rationale
     * dialog is open; it is paired with pendingGeoOrigin and both are cleared once the request
     * result is applied.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Fine and coarse location are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html68887_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Order matters here: the clients and settings are attached before any page is loaded, so the
     * first load already uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html68887_activity_title);
        // CookieSyncManager.getInstance throws if createInstance was never called, and onPause,
        // onResume and onPageFinished all call getInstance, so this must run first.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        // Only the WebView setting is switched on here; whether a page actually gets a location is
        // decided later in ChromeClient.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, giving "/data/data/<package>/databases/".
        webView.getSettings().setDatabasePath(
                "/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and setAcceptThirdPartyCookies exist only from API 21, and
        // third-party cookies are blocked by default there, so both are set only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,
                    true);
        }

        // Plugins are enabled only on versions above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom follows zoomEnabled but the on-screen buttons are hidden, so only pinch
        // zoom is offered.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // The WebView does not download files itself; each download is passed to whatever app
        // handles the URL with its MIME type.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    // If no app accepts the URL and MIME type pair, the bare URL is handed to
                    // ExternalLinkHelper.openUrl instead.
                    ExternalLinkHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        final Intent navigationIntent = getIntent();
        // getStringExtra returns null when the extra is absent, so the check below covers both
        // null and the empty default.
        String navigationPage = "";

        if (navigationIntent != null) {
            navigationPage = navigationIntent
                    .getStringExtra("com.dalvitix.dev3.englishaudiobible.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            final String assetPage = "file:///android_asset/Html68887"
                    + navigationPage;
            webView.loadUrl(assetPage);
        } else if (savedInstanceState != null) {
            // State is restored only when no navigation page was requested; an explicit page wins
            // over the restored history.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html68887_webview_content));
        }

        // The banner goes into contentAdLayout; refreshAds reloads it into the same container.
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdSize.BANNER);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the WebView's back/forward list and page are stored, and onCreate restores them
        // through restoreState.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Request code 1 is the code ChromeClient uses for location. A result is only consumed
        // when a prompt is still waiting; any other result goes to the superclass.
        if ((requestCode == 1)
                && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
            // Access counts as granted only when at least one result came back and every result is
            // granted. An empty array from a cancelled request is a denial, and {GRANTED, DENIED}
            // gives false.
            boolean permissionGranted = grantResults.length > 0;

            for (final int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                }
            }

            // The third argument, false, means the WebView does not remember the answer, so the
            // page will prompt again next time. The pending fields are cleared so a later result
            // cannot reuse this callback.
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted,
                    false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }

    /**
     * Expanding the refresh item's action view serves as the busy indicator; before the menu
     * exists this does nothing.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is nowhere left to go back to.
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
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // The page may already be loading when the menu is created, so the indicator is started
        // here to match the current state.
        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();

        switch (itemId) {
        case R.id.refresh:
            if (webView != null) {
                // currentUrl never holds about:blank, so after an error page is blanked, refresh
                // reloads the failed page instead of the blank one. reload is used only when no
                // page has started yet.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }

            return true;
        default:
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The method is looked up by name, so if the lookup or the call fails the pause is skipped
        // silently.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while the activity is paused and resumes in onResume.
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

        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdSize.BANNER);
    }

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String methodName) {
        // Does nothing when webView is null, which is the case before onCreate has assigned it.
        if (webView != null) {
            try {
                final Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }
    }

    /**
     * Handles storage and geolocation requests coming from page content.
     */
    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url,
                String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Each request that exceeds the quota is granted twice the estimated size, so an
            // estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(
                final String origin,
                final GeolocationPermissions.Callback callback) {
            // Decides among three outcomes: deny at once when geolocation is off, grant at once
            // when both permissions are held, or park the callback and ask the user.
            if (geolocationEnabled) {
                final boolean fineLocationGranted = PackageManager.PERMISSION_GRANTED == ContextCompat
                        .checkSelfPermission(Html68887.this,
                                Manifest.permission.ACCESS_FINE_LOCATION);
                final boolean coarseLocationGranted = PackageManager.PERMISSION_GRANTED == ContextCompat
                        .checkSelfPermission(Html68887.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION);

                // Both fine and coarse location must already be held to answer at once; if either
                // is missing, the callback and origin are stored for onRequestPermissionsResult.
                if (!fineLocationGranted || !coarseLocationGranted) {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When the system says an explanation is due, a dialog is shown first. OK
                    // starts the permission request, while Cancel or dismissing the dialog answers
                    // the page with a denial.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            Html68887.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat
                                    .shouldShowRequestPermissionRationale(
                                            Html68887.this,
                                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        final DialogInterface.OnClickListener requestPermissionListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                    int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Uses request code 1, so the result comes back through
                                    // onRequestPermissionsResult and is applied to the parked
                                    // callback.
                                    ActivityCompat
                                            .requestPermissions(
                                                    Html68887.this,
                                                    locationPermissions,
                                                    1);
                                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    pendingGeoCallback.invoke(
                                            pendingGeoOrigin, false, false);
                                }
                            }
                        };
                        // Dismissing the dialog without a button, for example with back, is
                        // treated as a denial.
                        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin,
                                        false, false);
                            }
                        };
                        final String dialogMessage = getString(R.string.location_permission_request);
                        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                                Html68887.this).setMessage(dialogMessage)
                                .setPositiveButton(android.R.string.ok, requestPermissionListener)
                                .setNegativeButton(android.R.string.cancel, requestPermissionListener)
                                .setOnCancelListener(onCancelListener);
                        final android.support.v7.app.AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        // No explanation is needed, so permission is requested straight away.
                        ActivityCompat.requestPermissions(
                                Html68887.this, locationPermissions,
                                1);
                    }
                } else {
                    // Both permissions are already held, so the page gets a grant with no dialog.
                    callback.invoke(origin, true, false);
                }
            } else {
                // Geolocation is off, so every request is refused.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks page loads for the refresh indicator and retry dialog, and decides which links stay
     * in the WebView and which go to other apps.
     */
    private final class PageClient extends WebViewClient {
        /**
         * Last link handled or attempted. When the WebView arrives at about:blank, handleUrl
         * replays this link.
         */
        String lastUrl = "";

        private PageClient() {
        }

        /**
         * Reacts only when the failing URL is the main page in currentUrl. The error page is
         * replaced with about:blank, and the dialog offers to reload currentUrl.
         */
        private void showRetryDialog(final WebView view, String failingUrl) {
            if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
            } else {
                return;
            }

            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                    Html68887.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    if (currentUrl != null) {
                        // currentUrl still holds the failed page, because onPageStarted skips
                        // about:blank.
                        view.loadUrl(currentUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        }

        @Override
        public final void onPageStarted(WebView view, String url,
                android.graphics.Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps the real page after an error has been
            // blanked.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            // onCreateOptionsMenu reads this flag to start the indicator if the menu appears
            // mid-load.
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed to storage after each page finishes loading.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Clearing history at the blank page means back cannot return to the blank page or
                // the failed load before it.
                view.clearHistory();
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // Older callback, reporting the failing URL as a string.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view,
                WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // This overload also fires for subresources; showRetryDialog filters those out by
            // comparing with currentUrl.
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(
                WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed: true is returned and nothing loads. Other URLs go
            // through handleUrl.
            if ((url != null) && !url.equals("")) {
                final Uri parsedUri = Uri.parse(url);
                return handleUrl(view, parsedUri);
            }

            lastUrl = url;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view,
                WebResourceRequest request) {
            // Newer overload that passes the request's Uri straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records the link in lastUrl before launching so an about:blank replay can repeat it. A
         * failed launch shows the given message unless its id is 0, and the return value says
         * whether an activity was started.
         */
        private boolean launchIntentWithFallback(String action, Uri data,
                int fallbackAlertResourceId) {
            lastUrl = data.toString();

            try {
                final Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackAlertResourceId != 0) {
                    Toast.makeText(getApplicationContext(),
                            fallbackAlertResourceId, Toast.LENGTH_SHORT)
                            .show();
                }
            }

            return false;
        }

        /**
         * Like launchIntentWithFallback, but builds its intent through
         * ExternalLinkHelper.createIntent with the scheme and always uses the same failure
         * message.
         */
        private boolean launchChooserIntent(Uri data,
                String scheme) {
            lastUrl = data.toString();

            try {
                final Intent intent = ExternalLinkHelper.createIntent(data, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                        .show();
            }

            return false;
        }

        /**
         * Returns true when the link is consumed, so the WebView loads nothing, and false to let
         * the WebView load it. Checks run in a fixed order: app link, tel, sms, mailto, geo,
         * market, vnd.youtube, external handler, webkit asset, about:blank, then the default.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            if (UrlUtils.isAppLink(uri)) {
                // If the app link cannot be opened, a toast shows its display form; either way the
                // WebView loads nothing.
                if (!ExternalLinkHelper.openAppLink(Html68887.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT)
                            .show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI goes through UrlUtils.toDialUri and is sent with ACTION_DIAL. The
                // launch result is ignored because the link is consumed either way.
                launchIntentWithFallback(Intent.ACTION_DIAL,
                        IntentFactory.buildUri(UrlUtils.toDialUri(uri),
                                5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!useExternalHandler
                    && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchChooserIntent(
                        IntentFactory.buildUri(uri,
                                5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri,
                                5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri,
                                5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri,
                                5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri,
                                5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalHandler) {
                String urlToLoad = null;
                Uri alternateUri = null;

                try {
                    if (UrlUtils.isLocalUri(uri)) {
                        lastUrl = url;
                        return false;
                    } else {
                        alternateUri = IntentFactory.toExternalUri(uri);
                        urlToLoad = alternateUri.toString();
                        try {
                            ExternalLinkHelper.openUrl(
                                    view.getContext(), urlToLoad);
                        } catch (final ActivityNotFoundException ex) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = urlToLoad;
                        return true;
                    }
                } catch (Exception ex) {
                    // Falls through to the failure message below.
                }

                // The message names the local URI, the converted URI if conversion succeeded, or
                // the original URI, and lastUrl is set to match.
                if (UrlUtils.isLocalUri(uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(
                                    R.string.failed_to_open_url,
                                    UrlUtils.formatUrl(UrlUtils
                                            .getDisplayUrl(uri))),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (alternateUri != null) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(
                                    R.string.failed_to_open_url,
                                    UrlUtils
                                            .getDisplayUrl(alternateUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = urlToLoad;
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(
                                    R.string.failed_to_open_url,
                                    UrlUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }

                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Going back to a blank page: re-handle the last special link or reload the last URL.
                final Uri lastUri = Uri.parse(lastUrl);
                boolean lastUrlIsSpecial = false;

                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    // This list covers the schemes routed to other apps above, plus "andromo".
                    lastUrlIsSpecial = "andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                }

                if (lastUrlIsSpecial) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                // Replaying the last link is the whole response, so the blank page itself is never
                // loaded.
                return true;
            }

            // Any other URL is remembered and loaded normally by the WebView.
            lastUrl = url;
            return false;
        }
    }
}
