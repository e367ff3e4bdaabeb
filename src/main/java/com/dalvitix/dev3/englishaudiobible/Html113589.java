/*
 * Hosts a single WebView screen that shows a configured page or a bundled asset page, keeps its
 * browsing state across recreation, and sends non-web links to other apps. onCreate sets up the
 * WebView's settings, clients and download listener. It then chooses what to load: an intent extra
 * first, then saved state, then a string resource. The inner chrome client answers geolocation
 * prompts by parking the callback and origin in fields until onRequestPermissionsResult delivers
 * the user's choice under request code 1. The inner view client tracks currentUrl and
 * lastRequestedUrl, drives the refresh item's progress animation, and shows a retry dialog on load
 * errors. Its handleUrl decides which URLs the WebView loads itself and which become intents.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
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

public class Html113589 extends AndromoActivity {
    
    /**
     * Both location permissions are requested together, and the geolocation prompt grants access
     * only when both are held.
     */
    static final private String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one helper is shared by every instance of this screen; isHelperEnabled queries it
     * with the current activity.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    
    int currentTrackIndex = -1;
    private int pendingTrackIndex = -1;
    
    public String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected final String getActivityTitle()
    {
        return getString(R.string.Html113589_activity_title);
    }
    
    /**
     * Last non-blank URL whose load started. Refresh and the retry dialog reload it, so a blank
     * error page never replaces the page to retry.
     */
    private String currentUrl;
    
    /**
     * When false, handleUrl lets the WebView load ordinary URLs and opens sms links through
     * openExternal. When true, non-local URLs are converted and handed to an external app instead.
     */
    private boolean useFallbackHandler = false;
    
    /**
     * Remembers that a load is in progress, so onCreateOptionsMenu can still start the animation
     * if the menu is created after onPageStarted.
     */
    private boolean startProgressWhenReady = false;

    /**
     * While false, onCreate leaves WebView geolocation off and the chrome client denies every
     * location prompt without asking.
     */
    private boolean geolocationEnabled = false;
    
    /**
     * Drives the zoom settings and also the overview and wide-viewport settings in onCreate.
     * Turning it off therefore also stops pages being laid out zoomed out to fit.
     */
    private boolean zoomEnabled = true;
        
    /**
     * Set only while a location permission request is outstanding; onRequestPermissionsResult
     * answers it once and clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    
    protected final void setContentLayout()
    {
        // The layout must provide the webView1 and contentAdLayout views that are looked up by id.
        setContentView(R.layout.webview_main);
    }
    
    WebView webView;
    
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html113589_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView)findViewById(R.id.webView1);
        
        webView.setWebChromeClient(new CustomWebChromeClient());
        
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        
        webView.setWebViewClient(new CustomWebViewClient());
        
        // Pages may run scripts and open windows without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);        
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
                
        webView.getSettings().setDatabaseEnabled(true);   
        // Points web databases at the app's private directory, e.g.
        // /data/data/<package>/databases/.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        
        webView.getSettings().setDomStorageEnabled(true);
        
        // Mixed-content and third-party cookie settings exist only from Lollipop, so older devices
        // keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView does not save downloads itself. The URL goes to any app that can view its
        // MIME type. If none exists, ExternalLinkHelper.openUrl gets the bare URL instead.
        webView.setDownloadListener(new android.webkit.DownloadListener() {
            public void onDownloadStart(String url,
                    String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setDataAndType(uri, mimetype);
                try {
                startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ExternalLinkHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent; the check below treats null like
        // an empty string.
        String pageParam = "";
        
        Intent intent = getIntent();
        if (intent != null) {
            pageParam = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.NAVIGATION_PAGE");
        }

        // Without a page extra, saved WebView state wins over the configured start URL, so
        // recreating the screen keeps the current page and history.
        if (pageParam == null || pageParam.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Html113589_webview_content));
            }
        } else {                        
            String url = "file:///android_asset/Html113589" + pageParam;
            webView.loadUrl(url);
        }
        
        // The banner ad goes into the same container that refreshAds reloads.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdSize.DEFAULT);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's page and history so that onCreate's restoreState branch can bring
        // them back.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Code 1 is the request code used by the geolocation prompt handler. Other results, and
        // results with no pending callback, go to the superclass.
        if (requestCode == 1
                && pendingGeoCallback != null
                && pendingGeoOrigin != null) {
            boolean allowed = false;

            // An empty result array counts as denied; otherwise every entry must be granted. For
            // example, {GRANTED, DENIED} leaves allowed false.
            if (grantResults.length > 0) {
                allowed = true;

                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }

            // The final false means the WebView does not retain the decision, so the page is asked
            // again on its next request.
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected final boolean isHelperEnabled()
    {
        return activityHelper.isEnabled(this, "none");
    }

    protected final boolean isRootActivity() {
      return false;
    }

    protected final String getActivityType()
    {
        return "HTML Archive";
    }
    
    MenuItem refreshItem;
    
    /**
     * Expanding the refresh item's action view serves as the loading indicator. Before the menu
     * exists this does nothing, which startProgressWhenReady makes up for.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
 
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; the activity handles the key only when there is no
        // earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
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
        // refreshItem is kept for the progress animation. If a load started before the menu
        // existed, the animation starts here.
        refreshItem = menu.findItem(R.id.refresh);  
        if (startProgressWhenReady) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Loading currentUrl rather than calling reload matters after an error: the WebView
            // then shows about:blank while currentUrl still holds the failed page.
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Calls a no-argument WebView method by name through reflection. If the method is missing,
     * inaccessible or throws, the call is skipped silently.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and then stops cookie syncing; onResume restarts both in the same
        // order.
        invokeWebViewMethod("onPause");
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
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdSize.DEFAULT);
    }

    private final class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Captured as a plain Activity so the dialog listeners below can request
                // permissions on it.
                final Activity activity = Html113589.this;

                // If both permissions are already held, the origin is granted at once without
                // prompting.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html113589.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html113589.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so that onRequestPermissionsResult or the dialog listeners can answer
                    // the page later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // When the user has denied before, an explanation dialog comes first. OK
                    // requests the permissions; Cancel or dismissing denies the origin directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(activity)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // Otherwise the permissions are requested at once, and the answer arrives
                        // in onRequestPermissionsResult under code 1.
                        ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 1);
                    }
                }
            } else {
                // With geolocation disabled, every origin is refused.
                callback.invoke(origin, false, false);
            }
        }
        
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a database exceeds its quota, the new quota is twice the estimated size;
            // an estimate of 5 MB grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
    
        }
        
    }
    
    
    private final class CustomWebViewClient extends WebViewClient {

        private void showRetryDialog(WebView view, String failingUrl) {
            // Only failures of the page being tracked as current raise the dialog. Errors for
            // sub-resources such as images have a different URL and are ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Replacing the error page with about:blank leaves currentUrl untouched, because
                // onPageStarted skips blank pages. onPageFinished then clears the history.
                view.loadUrl("about:blank");
                
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html113589.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            // Retry reloads whatever currentUrl holds when the button is pressed.
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Blank pages are excluded so that currentUrl keeps the last real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // The flag is set before the animation call so that a menu created later still starts
            // it.
            startProgressWhenReady = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            startProgressWhenReady = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed to storage after every completed page.
            CookieSyncManager.getInstance().sync();
            
            if (url.equals("about:blank")) {
                // Clearing history on the blank page means Back cannot step onto it or onto pages
                // before it.
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks funnel into showRetryDialog with the failing URL, so they
            // behave identically.
            showRetryDialog(view, failingUrl);
        }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
            int code = error.getErrorCode();
            String url = req.getUrl().toString();
            showRetryDialog(view, url);
        }
        
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * The URL most recently handled, loaded or sent to another app. handleUrl replays it when
         * the WebView navigates to about:blank.
         */
        private String lastRequestedUrl = "";
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are swallowed: returning true keeps the WebView from loading
            // them.
            if (url == null || url.equals("")) {
                lastRequestedUrl = url;                
                return true;
            }
            // Both overloads go through handleUrl. A return of true means the app consumed the
            // URL; false lets the WebView load it.
            return handleUrl(view, Uri.parse(url));            
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        /**
         * lastRequestedUrl is set before the attempt, so it records the URI even when no app opens
         * it. On any exception a toast shows errMsgRes unless it is 0, and the method returns
         * false.
         */
        private boolean openIntent(String action, Uri uri, int errMsgRes) {
            lastRequestedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);

                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errMsgRes != 0) {
                    Toast.makeText(getApplicationContext(), errMsgRes, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Same contract as openIntent, except that ExternalLinkHelper builds the intent from the
         * URI and scheme, and the failure toast text is fixed.
         */
        private boolean openExternal(Uri uri, String scheme) {
            lastRequestedUrl = uri.toString();
            try {
                Intent intent = ExternalLinkHelper.createIntent(uri, scheme);

                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }
        
        private boolean handleUrl(WebView view, Uri uri) {            
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links never load in the WebView; a toast reports when the helper cannot open
            // one.
            if (UrlUtils.isAppLink(uri)) {
                if (!ExternalLinkHelper.openAppLink(Html113589.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastRequestedUrl = uri.toString();
                return true;
            }

            // Each special scheme is opened with an intent and returns true whatever the outcome,
            // because openIntent's result is ignored. For example, a tel: link dials the URI
            // produced by UrlUtils.toDialUri.
            if ("tel".equals(scheme)) {
                openIntent(Intent.ACTION_DIAL,
                        IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!useFallbackHandler && ("sms".equals(scheme)
                    || "smsto".equals(scheme))) {
                // sms links use this branch only while the fallback handler is off; with it on,
                // they reach the external path below.
                openExternal(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // Default path: the WebView loads the URL itself, apart from the blank-page replay.
            if (!useFallbackHandler) {
                // The webkit asset URL is loaded directly without becoming lastRequestedUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
    
                // A blank page replays the last requested URL
                if ("about:blank".equalsIgnoreCase(url)) {
                    // For example, after a mailto link is handled, a navigation to about:blank
                    // re-runs handleUrl on that mailto URI instead of showing a blank page. A
                    // remembered web URL is simply loaded again.
                    Uri lastUri = Uri.parse(lastRequestedUrl);
                    if (lastUri != null) {
                        String scheme2 = lastUri.getScheme();
                        boolean schemeKnown = "andromo".equals(scheme2)
                                || "tel".equals(scheme2)
                                || "mailto".equals(scheme2)
                                || "geo".equals(scheme2)
                                || "market".equals(scheme2)
                                || "vnd.youtube".equals(scheme2)
                                || "sms".equals(scheme2)
                                || "smsto".equals(scheme2);
                        if (schemeKnown) {
                            handleUrl(view, lastUri);
                        } else {
                            view.loadUrl(lastRequestedUrl);
                        }
                        return true;
                    }
                }
    
                // Any other URL is recorded and left for the WebView to load.
                lastRequestedUrl = url;
                return false;
            }
            
            // Fallback path: local URIs stay in the WebView; others are converted by
            // IntentFactory.toExternalUri and opened externally. ActivityNotFoundException only
            // shows a toast and still counts as opened. Any other exception falls through to the
            // failure toasts.
            boolean openedIntent = false;
            Uri intentUri = null;
            String intentUrl = null;
            try {
                if (UrlUtils.isLocalUri(uri)) {
                    lastRequestedUrl = url;
                    return false;
                }
                
                intentUri = IntentFactory.toExternalUri(uri);
                intentUrl = intentUri.toString();

                try {
                    ExternalLinkHelper.openUrl(view.getContext(), intentUrl);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                }
                openedIntent = true;
            } catch (Exception e) {
                // Fall through to the error message below.
            }

            if (openedIntent) {
                lastRequestedUrl = intentUrl;
                return true;
            }
            
            // The failure toast shows the most useful URL: the formatted local form, the converted
            // URI if conversion succeeded, or else the original. lastRequestedUrl records that
            // same URL.
            if (UrlUtils.isLocalUri(uri)) {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                        UrlUtils.formatUrl(
                        UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                lastRequestedUrl = url;
            } else if (intentUri != null) {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                        UrlUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                lastRequestedUrl = intentUrl;
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                        UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastRequestedUrl = url;
            }
            return true;
        }
    }
}
