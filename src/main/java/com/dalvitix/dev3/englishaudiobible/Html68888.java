/*
 * Shows bundled HTML pages or a configured start URL in a WebView with JavaScript, DOM storage,
 * zoom and download handling. onCreate configures the view and installs two nested clients. The
 * chrome client settles page geolocation prompts: it parks the callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult or the rationale dialog answers it. The view
 * client records each started page in lastUrl, which the refresh item and the connection-error
 * retry reload, and toggles pageLoading so the refresh item can show the loading state even if the
 * menu is built mid-load. It also routes links: app links and phone, message, mail, map, store and
 * video schemes leave the WebView as intents, and other links load in place unless openExternally
 * is set.
 */
package com.dalvitix.dev3.englishaudiobible;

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

import java.lang.reflect.InvocationTargetException;

public class Html68888 extends AndromoActivity {
    /**
     * Requested together under request code 1; onRequestPermissionsResult allows location only if
     * every entry in the result is granted.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();
    WebView webView;
    MenuItem refreshMenuItem;
    int pageIndex = -1;
    /**
     * URL of the latest page start other than about:blank; refresh and the error dialog's retry
     * reload it, and a load error is only reported when its failing URL matches it.
     */
    private String lastUrl;
    private int selectedIndex = -1;
    /**
     * When true, links that are not local and not taken by an earlier scheme branch open outside
     * the app, and sms/smsto links lose their own branch and go that way too.
     */
    private boolean openExternally = false;
    /**
     * Set on page start and cleared on finish, so onCreateOptionsMenu can show the loading state
     * when the menu is created while a page is still loading.
     */
    private boolean pageLoading = false;
    /**
     * Read both when settings are applied in onCreate and on each geolocation prompt; while false,
     * every prompt is denied without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together; the
     * on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * A page's geolocation callback held while a permission request or rationale dialog is
     * pending; cleared once the permission result answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected final boolean isHelperEnabled() {
        return andromoHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html68888_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setActivityTitle(R.string.Html68888_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ArchiveChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new ArchiveViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later only: allow some insecure content on secure pages and accept
            // third-party cookies for this view.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads go to any app that can view the URL with its MIME type; if none exists, the
        // URL is passed to ExternalLinkHelper.openUrl instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html68888.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ExternalLinkHelper.openUrl(Html68888.this.webView.getContext(), url);
                }
            }
        });

        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            String pageUrl = "file:///android_asset/Html68888" + page;
            this.webView.loadUrl(pageUrl);
        } else if (bundle != null) {
            this.webView.restoreState(bundle);
        } else {
            this.webView.loadUrl(getString(R.string.Html68888_webview_content));
        }
        // Fills the content ad layout; refreshAds repeats the same call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.DEFAULT);
    }

    public void onSaveInstanceState(Bundle bundle) {
        // Stores the WebView's history in the bundle, which onCreate hands to restoreState when no
        // page extra is given.
        this.webView.saveState(bundle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;
        // Only a code 1 result with a parked callback and origin is handled here; anything else
        // goes to the superclass.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // Granted needs a non-empty result with every entry granted. {GRANTED, DENIED} stops
            // at index 1 and denies, and an empty array, as from a cancelled request, also denies.
            if (grantResults.length > 0) {
                int length = grantResults.length;
                int index = 0;
                while (true) {
                    if (index >= length) {
                        break;
                    } else if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    } else {
                        index++;
                    }
                }
            } else {
                granted = false;
            }
            // The last argument false tells the WebView not to retain the decision, so the page is
            // asked about again next time.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            // Clearing both fields sends later code 1 results to the superclass until a new prompt
            // parks another callback.
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        }
    }

    protected final void showLoadingIndicator() {
        // The menu may not be inflated yet; onCreateOptionsMenu calls this again if a load is
        // under way.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back steps through WebView history first; only with no history left does the activity
        // handle the key.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        return true;
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so page start can expand it as a loading indicator and page finish can collapse it.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            // Prefers the last started non-blank URL, so refresh after the error placeholder
            // reloads the page that failed, not about:blank.
            if (this.lastUrl != null) {
                this.webView.loadUrl(this.lastUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    protected void onPause() {
        super.onPause();
        // WebView.onPause is found by name through reflection; if lookup or the call fails nothing
        // happens, and cookie syncing still stops.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        // Same reflective call for onResume, then cookie syncing restarts.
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
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.DEFAULT);
    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // getMethod only finds public methods with no parameters; the return value is
                // discarded.
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException e) {
            } catch (InvocationTargetException e) {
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

    private final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated, so a 5 MB estimate yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With both location permissions already held, the origin is allowed at once.
            // Otherwise the callback is parked and the app either shows a rationale dialog first
            // or requests directly; the answer arrives in onRequestPermissionsResult.
            if (Html68888.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html68888.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html68888.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                Html68888.this.pendingGeoCallback = callback;
                Html68888.this.pendingGeoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html68888.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html68888.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Html68888.this.getString(R.string.location_permission_request);
                    // OK starts the permission request, which later answers the parked callback;
                    // Cancel and dismissing the dialog deny the origin straight away.
                    final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html68888.this.pendingGeoCallback.invoke(Html68888.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html68888.this, Html68888.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html68888.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialogInterface) {
                            Html68888.this.pendingGeoCallback.invoke(Html68888.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                ActivityCompat.requestPermissions(Html68888.this, Html68888.locationPermissions, 1);
                return;
            }
            // Location is off for this screen, so the origin is denied without asking.
            callback.invoke(origin, false, false);
        }
    }

    private final class ArchiveViewClient extends WebViewClient {
        /**
         * The last URL this client routed or let load; when the page moves to about:blank it is
         * routed again or reloaded.
         */
        String lastLoadedUrl;

        private ArchiveViewClient() {
            this.lastLoadedUrl = "";
        }

        private void showConnectionError(final WebView webView, String failingUrl) {
            // Errors for sub-resources or older pages are ignored. Only when the failing URL is
            // the last started page is it swapped for about:blank and a retry dialog shown.
            if (Html68888.this.lastUrl != null && Html68888.this.lastUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html68888.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        if (Html68888.this.lastUrl != null) {
                            // Retry reads lastUrl when tapped, which still holds the failed page
                            // because onPageStarted skips about:blank.
                            webView.loadUrl(Html68888.this.lastUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        @Override // android.webkit.WebViewClient
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // about:blank is skipped so the error placeholder never replaces the URL that refresh
            // and retry use.
            if (!url.equals("about:blank")) {
                Html68888.this.lastUrl = url;
            }
            Html68888.this.pageLoading = true;
            Html68888.this.showLoadingIndicator();
        }

        @Override // android.webkit.WebViewClient
        public final void onPageFinished(WebView webView, String url) {
            Html68888.this.pageLoading = false;
            if (Html68888.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html68888.this.refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history after a blank page stops Back from stepping into pages loaded
            // before it.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override // android.webkit.WebViewClient
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            showConnectionError(webView, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            showConnectionError(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override // android.webkit.WebViewClient
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override // android.webkit.WebViewClient
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is recorded and swallowed; returning true keeps the WebView from
            // loading it.
            if (url == null || url.equals("")) {
                this.lastLoadedUrl = url;
                return true;
            }
            return handleUrlOverride(webView, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // The API 24+ form passes the request's URI into the same routing as the string form.
            return handleUrlOverride(webView, webResourceRequest.getUrl());
        }

        /**
         * Records the URI, then starts an intent with the given action. On any failure it shows
         * messageId as a toast, unless messageId is 0, and returns false. Callers still return
         * true, so the WebView never loads these links itself.
         */
        private boolean startExternalIntent(String action, Uri uri, int messageId) {
            this.lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html68888.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(Html68888.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like startExternalIntent, but ExternalLinkHelper.createIntent builds the intent from the
         * scheme, and the failure toast is always the generic one.
         */
        private boolean startUriIntent(Uri uri, String scheme) {
            this.lastLoadedUrl = uri.toString();
            try {
                Html68888.this.startActivity(ExternalLinkHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html68888.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link was handled outside the WebView or swallowed, and false to
         * let the WebView load it. Branch order matters: app links and tel come before the
         * openExternally check, and sms/smsto only get their own branch while openExternally is
         * off.
         */
        private boolean handleUrlOverride(WebView webView, Uri uri) {
            boolean isSpecialScheme;
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UrlUtils.isAppLink(uri)) {
                if (!ExternalLinkHelper.openAppLink(Html68888.this, uri)) {
                    Toast.makeText(Html68888.this.getApplicationContext(), Html68888.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastLoadedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Phone links open the dialer with the number filled in, after UrlUtils.toDialUri
                // converts them; no call is placed directly.
                startExternalIntent("android.intent.action.DIAL", IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html68888.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startExternalIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startExternalIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startExternalIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startExternalIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html68888.this.openExternally) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    // Local URIs still load inside the WebView even when links open externally.
                    if (UrlUtils.isLocalUri(uri)) {
                        this.lastLoadedUrl = url;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    // Once openUrl is reached the method returns true, and a missing handler only
                    // shows a toast. Any other exception from the open, or from building
                    // externalUri, falls through to the failure toasts below.
                    try {
                        try {
                            ExternalLinkHelper.openUrl(webView.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html68888.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastLoadedUrl = externalUrl;
                        return true;
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
                // The failure toast names the best URL known: the formatted local URI, then the
                // converted external URI if conversion got that far, then the original.
                if (UrlUtils.isLocalUri(uri)) {
                    Toast.makeText(Html68888.this.getApplicationContext(), Html68888.this.getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    this.lastLoadedUrl = url;
                } else if (externalUri != null) {
                    Toast.makeText(Html68888.this.getApplicationContext(), Html68888.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                    this.lastLoadedUrl = externalUrl;
                } else {
                    Toast.makeText(Html68888.this.getApplicationContext(), Html68888.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    this.lastLoadedUrl = url;
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                // A move to about:blank replays the previous link. A listed special scheme is
                // routed through this method again; anything else is reloaded. After a mailto
                // link, for example, the blank page reopens the mail intent instead of showing an
                // empty view.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(this.lastLoadedUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        isSpecialScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    } else {
                        isSpecialScheme = false;
                    }
                    if (isSpecialScheme) {
                        handleUrlOverride(webView, lastUri);
                    } else {
                        webView.loadUrl(this.lastLoadedUrl);
                    }
                    return true;
                }
                // Ordinary URLs are recorded and left for the WebView to load.
                this.lastLoadedUrl = url;
                return false;
            }
        }
    }
}
