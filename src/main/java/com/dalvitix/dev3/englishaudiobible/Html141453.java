/*
 * Shows HTML content in a WebView, starting from a page named by an intent extra, from restored
 * state, or from a start URL held in a string resource. LinkWebViewClient decides for each
 * navigation whether the WebView loads the URL itself or hands it to another app. It records the
 * current page for the refresh menu item and the retry dialog, and the last handled URL so that a
 * later about:blank navigation can replay it. ChromeClient enlarges storage quotas and routes
 * geolocation prompts through a runtime permission request. The result of that request returns in
 * onRequestPermissionsResult through a callback and origin saved in shared fields.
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

public class Html141453 extends AndromoActivity {
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * Last non-blank URL reported by onPageStarted; the refresh item and the retry dialog reload
     * it, and it decides which load errors show the dialog.
     */
    private String currentUrl;
    int navigationIndex = -1;
    private int pendingIndex = -1;
    /**
     * When true, handleUri skips its sms branch and sends every non-local link to another app
     * instead of the WebView; no code in this class assigns it.
     */
    private boolean openExternally = false;
    /**
     * Set while a page is loading, so that a menu inflated in the middle of a load can still start
     * the progress indicator.
     */
    private boolean startProgressWhenReady = false;
    /**
     * No code in this class assigns it, so onCreate leaves the geolocation setting alone and
     * ChromeClient denies every prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation callback and its origin while a permission request or
     * rationale dialog is open; onRequestPermissionsResult answers the callback and clears both
     * fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both permissions are requested together, and a grant counts only when each of them is
     * granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }
    
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html141453_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html141453_activity_title);

        // The sync manager must exist before getInstance is called in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) this.findViewById(R.id.webView1);
        // Both clients are installed before any loadUrl call, so the first navigation already goes
        // through their routing.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new LinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Third-party cookie acceptance and the mixed content mode are set only on API 21 and
        // later, where these methods exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // prevent browser forced https/http mixed content mode block
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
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
        
        // A download is handed to any app that can view its URL with the reported MIME type; if
        // none exists, the URL goes to ExternalLinkHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri webUri = Uri.parse(url);
                intent.setDataAndType(webUri, mimetype);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    ExternalLinkHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
        	navigationPage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.NAVIGATION_PAGE");
		}
        
        // The null check comes first because getStringExtra returns null when the extra is absent.
        if (navigationPage == null || navigationPage.equals("")) {
    		if (savedInstanceState != null) {
    			webView.restoreState(savedInstanceState);
    		} else {
                webView.loadUrl(getString(R.string.Html141453_webview_content));
        	}
		} else {
		   String pageUrl = "file:///android_asset/Html141453" + navigationPage;
           webView.loadUrl(pageUrl);
		}
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.BANNER);
	}

		@Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the WebView's back and forward list so that onCreate can hand it to restoreState
        // after recreation.
        webView.saveState(bundle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the requestPermissions calls in ChromeClient; other codes, and
        // results that arrive with no pending callback, go to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;
            // An empty result array counts as denied, and otherwise every entry must be granted:
            // {GRANTED, DENIED} gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // Passing false for retain makes the WebView ask again on the next request; clearing
            // the fields stops a later result from reusing this callback.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator; it does nothing
     * until onCreateOptionsMenu has stored the item.
     */
    protected final void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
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

        // If a page began loading before the menu existed, the indicator starts here.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (startProgressWhenReady) {
            startRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is reloaded rather than calling reload(), because after a failure
                    // the WebView shows about:blank, which currentUrl never holds; reload() is
                    // used only before any page has started.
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

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView's lifecycle methods are looked up by name so that a version lacking them is
        // simply skipped.
        callWebViewMethod("onPause");
        // Cookie syncing stops while the activity is paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		// The banner is loaded again into the same layout after the base class refresh.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.BANNER);
	}
    
    /**
     * Invoke an {@code android.webkit.WebView} method by name. Useful for features that
     * don't work on every OS version.
     * @param methodName the name of the {@code android.webkit.WebView} method to invoke
     */
    private void callWebViewMethod(String methodName) {
        // Does nothing before onCreate has set the WebView; a missing method or a failed
        // invocation is ignored.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * This private class implements the {@code android.webkit.WebViewClient}
     * @see android.webkit.WebViewClient
     * Provides web view specific functionality
     */
    private final class LinkWebViewClient extends WebViewClient {
        /**
         * URL most recently routed by handleUri or its helpers; an about:blank navigation replays
         * it.
         */
        String lastUrl = "";

        /**
         * Reacts only when the failing URL is the current page, so errors for other URLs, such as
         * a sub-resource, show no dialog. The page is replaced by about:blank, and Retry reloads
         * currentUrl.
         */
        private void showRetryDialog(final WebView view, final String failingUrl) {
            // show Retry / Cancel dialog if it's the current app page failing to load
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html141453.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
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
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so that, after the retry dialog blanks the page, currentUrl
            // still names the page that failed.
            if (!url.equals("about:blank"))
                currentUrl = url;
            // The flag is set before the indicator starts, for the case where the menu is not
            // inflated yet.
            startProgressWhenReady = true;
            startRefreshProgress();
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            startProgressWhenReady = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history after a blank page leaves the back key nothing to step back to, so
            // it falls through to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override public void onLoadResource(WebView view, String url) {
        }
        /**
         * Older callback form; both error callbacks route through showRetryDialog with the failing
         * URL.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // The request URL is turned into a string so it can be compared with currentUrl.
            String failingUrl = request.getUrl().toString();
            showRetryDialog(view, failingUrl);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Records the URI in lastUrl before trying, then starts the intent. On any exception it
         * shows the given message unless the id is 0, and returns whether the launch succeeded.
         */
        private boolean launchAction(String action, Uri uri, int messageResourceId) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception ex) {
                if (messageResourceId != 0)
                    Toast.makeText(getApplicationContext(), messageResourceId, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Same pattern as launchAction, but the intent is built by ExternalLinkHelper.createIntent
         * from the URI and scheme, and the failure message is fixed.
         */
        private boolean openWithIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent i = ExternalLinkHelper.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the WebView must not load the URL itself and false to let it load. The
         * checks run in order: app links, fixed schemes, external mode, the webkit asset,
         * about:blank, and finally loading in place.
         */
        private boolean handleUri(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UrlUtils.isAppLink(uri)) {
                // An app link counts as handled even when it fails to open; the user sees a toast
                // with its display URL.
                if (!ExternalLinkHelper.openAppLink(Html141453.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // A tel link is converted by UrlUtils.toDialUri and then built by IntentFactory
                // before it is dialled; a missing dialer shows a toast.
                launchAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {

                openWithIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // In external mode a local URI returns false and loads here, and any other URI is
            // converted and opened outside. A missing app shows a toast; any other exception falls
            // to the messages below, which name the local URI, the converted URI or the original
            // URI, depending on how far the code got.
            if (openExternally) {
                Uri baseUri = null;
                try {
                    if (UrlUtils.isLocalUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    baseUri = IntentFactory.toExternalUri(uri);
                    url = baseUri.toString();
                    try {
                        ExternalLinkHelper.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                } catch (Exception ex) {}
                if (UrlUtils.isLocalUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (baseUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(baseUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = baseUri.toString();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = uri.toString();
                }
                return true;
            }

            // Exact string match only; any other asset path falls through to loading in place.
            if ("file:///android_asset/webkit/".equals(url)) { // Webkit related file
                return false;
            }
            // about:blank replays lastUrl: a URL with one of the listed schemes goes back through
            // handleUri and opens its app again, and any other URL is loaded into the view. For
            // instance, a lastUrl with the mailto scheme relaunches the mail app.
            if ("about:blank".equalsIgnoreCase(url)) { // Re-handle the last requested URL
                Uri rememberedUri = Uri.parse(lastUrl);
                if (rememberedUri != null) {
                    String uriScheme = rememberedUri.getScheme();
                    if ("andromo".equals(uriScheme)
                            || "tel".equals(uriScheme)
                            || "mailto".equals(uriScheme)
                            || "geo".equals(uriScheme)
                            || "market".equals(uriScheme)
                            || "vnd.youtube".equals(uriScheme)
                            || "sms".equals(uriScheme)
                            || "smsto".equals(uriScheme)
                            ){
                        handleUri(view, rememberedUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                }
                return true;
            }
            // Ordinary URLs are remembered and loaded in this same WebView.
            lastUrl = url;
            return false; // load into same webview
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and blocked rather than loaded.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true; // do not load into webview
            }
            return handleUri(view, Uri.parse(url));
        }

        /**
         * Newer request-based overload; it uses the same routing as the string form.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(view, request.getUrl());
        }
    }

    /**
     * This private class implements the {@code android.webkit.WebChromeClient}
     * @see android.webkit.WebChromeClient
     * Provides access to quota and geolocation
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size: an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every prompt is denied. If both permissions are already held,
            // it is allowed at once. Otherwise the callback is stored and permission is requested,
            // directly or after a rationale dialog.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html141453.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html141453.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // We know that we have permission in this case
                    // invoke the callback with (origin, allow, retain) args
                    callback.invoke(origin, true, false);
                } else {
                    // we do not have permission yet, if possible ask for it with explanation if necessary
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // shouldShowRequestPermissionRationale is false before the first request, so
                    // in that case permission is requested directly without the dialog.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html141453.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Html141453.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html141453.this, locationPermissions, 1);
                    } else {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html141453.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, and dismissing the dialog through onCancel, deny
                                        // the origin without retaining the choice.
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
                        new android.support.v7.app.AlertDialog.Builder(Html141453.this).setMessage(msg)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    protected final boolean isRootActivity() {
        // This screen does not act as the app's root activity.
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }
}
