/*
 * Shows a bundled HTML archive in a WebView and keeps web browsing, outside links and location
 * requests working inside one screen. onCreate configures the WebView and then picks its first
 * page: a navigation extra from the launching intent, then saved state, then a string resource.
 * ArchiveWebViewClient records the current page in lastUrl, drives a loading indicator on the
 * refresh menu item, sends non-web link schemes to other apps, and offers a retry dialog when the
 * current page fails. ArchiveChromeClient answers storage quota and geolocation prompts. A WebView
 * prompt that needs a runtime permission is parked in permissionCallback and permissionOrigin
 * until onRequestPermissionsResult answers it under request code 1.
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
import java.lang.reflect.Method;

public class Html120737 extends AndromoActivity {

    int pendingCode = -1;
    private int pendingIndex = -1;
    /**
     * When true, handleUrl opens every non-local link outside the WebView. When false, sms and
     * smsto links go through launchIntentFromUri instead.
     */
    private boolean intentLinksEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can still
     * show the loading indicator.
     */
    private boolean pageLoading = false;
    /**
     * Left false, so onCreate never turns on WebView geolocation and the chrome client refuses
     * each prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first.
     */
    MenuItem refreshItem;
    /**
     * The last main-frame URL that started loading, never about:blank. Refresh reloads it, and the
     * error dialog appears only for it.
     */
    private String lastUrl;
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Both fields are filled together while a location permission request is pending, and cleared
     * once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback permissionCallback = null;
    private String permissionOrigin = null;
    /**
     * Static, so one helper instance is shared by every instance of this activity.
     */
    private static ActivityHelper helper = new ActivityHelper();

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a string-array resource rather than from code.
        int classMapResId = R.array.activity_000_classes;
        final String[] classes = getResources().getStringArray(classMapResId);
        return classes;
    }

    @Override
    protected final boolean isHelperEnabled() {
        // The helper decides whether it is enabled from this activity and the fixed key "none".
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html120737_activity_title);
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
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html120737_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, e.g. package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from Lollipop on, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works but no on-screen zoom buttons appear, and pages
        // open fitted to the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that can view the URL with its MIME type. If no app
        // matches, the URL goes to ExternalLinkHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html120737.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ExternalLinkHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra may still return null, which is why the next check tests for both null
        // and empty.
        String navUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            navUrl = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.NAVIGATION_PAGE");
        }
        if (navUrl != null && !navUrl.equals("")) {
            String navLink = "file:///android_asset/Html120737" + navUrl;
            webView.loadUrl(navLink);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html120737_webview_content));
        }

        final LinearLayout contentAdView = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner is loaded into contentAdLayout; refreshAds repeats these same two steps.
        AdManager.loadAd(this, contentAdView, AdConfig.AdSize.BANNER);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The bundle is filled with the WebView's back/forward state, which onCreate restores when
        // no navigation extra is present.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 1 matches both requestPermissions calls in ArchiveChromeClient. The prompt is
        // answered only if one is still pending.
        if (requestCode == 1 && permissionCallback != null && permissionOrigin != null) {
            boolean granted = false;

            // An empty result array, as from a cancelled request, counts as denied. Otherwise
            // every entry must be granted, e.g. [GRANTED, DENIED] gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // The last argument false tells the WebView not to remember the decision, so the next
            // request asks again.
            permissionCallback.invoke(permissionOrigin, granted, false);
            // Clearing both fields stops a later result for code 1 from answering the same prompt
            // twice.
            permissionCallback = null;
            permissionOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            // The loading state is shown by expanding the refresh item's action view;
            // onPageFinished collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first, and the activity handles the key only
        // once no earlier page remains.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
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
        refreshItem = menu.findItem(R.id.refresh);
        // A page may have started loading before the menu existed, so the indicator is shown here
        // to catch up.
        if (pageLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // lastUrl is used because after a failure the WebView shows about:blank, and
                    // reload would only reload that blank page.
                    if (lastUrl != null) {
                        webView.loadUrl(lastUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView too, so it is not left running while the activity is in the
        // background.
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
        final LinearLayout contentAdView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdView, AdConfig.AdSize.BANNER);
    }

    // Calls a WebView lifecycle method by reflection; missing methods are ignored
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            Method method = null;
            try {
                // getMethod finds only public methods with no parameters. Every failure is
                // swallowed, including an exception thrown by the invoked method itself.
                method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Tracks page loads and decides for each clicked link whether the WebView loads it or another
     * app opens it.
     */
    private final class ArchiveWebViewClient extends WebViewClient {

        /**
         * The last link handed to handleUrl. A later request for about:blank uses it to redo or
         * reload that link.
         */
        String lastLoadedUrl = "";

        private void showErrorDialog(final WebView view, String url) {
            // Errors for any URL other than the current page, such as a failed image, are ignored.
            if (lastUrl == null || !lastUrl.equals(url)) {
                return;
            }

            // Replaces the error page with a blank one. onPageStarted skips about:blank so lastUrl
            // still holds the failed URL for Retry, and onPageFinished clears history so Back
            // cannot return to the error.
            view.loadUrl("about:blank");

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html120737.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (lastUrl != null) {
                        view.loadUrl(lastUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so that a blank page shown after an error never overwrites
            // the URL that Refresh and Retry depend on.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            pageLoading = true;
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed after every finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Once the blank page is showing, all history is dropped, so Back leaves the
                // activity instead of revisiting the failed load.
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks reduce to the failing URL and share one dialog path.
            showErrorDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            showErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // A null or empty URL is recorded and swallowed, so the WebView never tries to load
            // it.
            if (url == null || url.equals("")) {
                lastLoadedUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload sends every URL to handleUrl with no empty check.
            return handleUrl(view, request.getUrl());
        }

        /**
         * The URL is recorded before the attempt, so lastLoadedUrl points at it even if no app
         * opens it. Any exception becomes a toast, shown only when errorStringId is non-zero, and
         * a false result.
         */
        private boolean launchActivityForAction(String action, Uri uri, int errorStringId) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorStringId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Unlike launchActivityForAction, this shows a fixed toast on every failure.
         */
        private boolean launchIntentFromUri(Uri uri, String altScheme) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = ExternalLinkHelper.createIntent(uri, altScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {}
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
        }

        /**
         * Returns true when the link is handled here and the WebView must not load it, and false
         * to let the WebView load it. The checks run in order, so app links and the listed schemes
         * are handled before intentLinksEnabled is looked at.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            String originalUrl = uri.toString();
            boolean unsupportedLink = false;

            if (UrlUtils.isAppLink(uri)) {
                if (!ExternalLinkHelper.openAppLink(Html120737.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Telephone links are converted by UrlUtils.toDialUri and opened with ACTION_DIAL,
                // which shows the number without calling it.
                launchActivityForAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!intentLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentFromUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchActivityForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchActivityForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchActivityForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchActivityForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (intentLinksEnabled) {
                String processedUrl = null;
                Uri processedUri = null;
                try {
                    if (UrlUtils.isLocalUri(uri)) {
                        lastLoadedUrl = originalUrl;
                        return false;
                    }
                    processedUri = IntentFactory.toExternalUri(uri);
                    processedUrl = processedUri.toString();
                    try {
                        ExternalLinkHelper.openUrl(view.getContext(), processedUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = processedUrl;
                    return true;
                } catch (Exception e) {
                    // The toast shows the most processed URL that exists: the local display form,
                    // the converted URI if conversion succeeded, or else the original.
                    if (UrlUtils.isLocalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = originalUrl;
                    } else if (processedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(processedUri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = processedUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = originalUrl;
                    }
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(originalUrl)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(originalUrl)) {
                // A blank page follows a handled link: re-dispatch special schemes, reload anything else
                Uri prevUri = Uri.parse(lastLoadedUrl);
                if (prevUri != null) {
                    String prevScheme = prevUri.getScheme();
                    if ("andromo".equals(prevScheme)
                            || "tel".equals(prevScheme) || "mailto".equals(prevScheme) || "geo".equals(prevScheme)
                            || "market".equals(prevScheme) || "vnd.youtube".equals(prevScheme)
                            || "sms".equals(prevScheme) || "smsto".equals(prevScheme)) {
                        unsupportedLink = true;
                    }
                }
                if (unsupportedLink) {
                    // A previous special link goes through handleUrl again, e.g. an earlier "tel:"
                    // link opens the dialer a second time; its return value is ignored.
                    handleUrl(view, prevUri);
                } else {
                    // Anything else reloads the last recorded link instead of showing the blank
                    // page.
                    view.loadUrl(lastLoadedUrl);
                }
                return true;
            } else {
                // Ordinary web and file links are recorded and left for the WebView to load.
                lastLoadedUrl = originalUrl;
                return false;
            }
        }
    }

    /**
     * Answers WebView requests for more database space and for location access.
     */
    final private class ArchiveChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is always twice the estimated size, ignoring the current quota, e.g.
            // an estimate of 5 MB grants 10 MB.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both fine and coarse location must already be granted. If not, the callback is
            // parked for onRequestPermissionsResult.
            if (!(android.support.v4.content.ContextCompat.checkSelfPermission(Html120737.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Html120737.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                permissionCallback = callback;
                permissionOrigin = origin;

                // When the system asks for a rationale, a dialog explains the request first. OK
                // sends request code 1, while Cancel or dismissing the dialog refuses the origin
                // directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        Html120737.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(
                        Html120737.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String prompt = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionCallback.invoke(permissionOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Html120737.this, locationPermissions, 1);
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionCallback.invoke(permissionOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Html120737.this)
                            .setMessage(prompt)
                            .setPositiveButton(android.R.string.ok, onClickListener)
                            .setNegativeButton(android.R.string.cancel, onClickListener)
                            .setOnCancelListener(onCancelListener)
                            .create()
                            .show();
                } else {
                    // With no rationale needed, the request goes straight out, and the answer
                    // arrives in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(
                            Html120737.this, locationPermissions, 1);
                }
                return;
            }

            // Both permissions are already held, so the origin is allowed at once without
            // remembering the decision.
            callback.invoke(origin, true, false);
        }
    }

}
