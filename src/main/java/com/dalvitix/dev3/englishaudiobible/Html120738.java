/*
 * Shows a bundled HTML archive in a WebView and decides for each link whether it loads in place or
 * goes to another app. onCreate applies the WebView settings and picks the first page: an asset
 * path from a navigation extra, then saved state, then a string resource. WebClient records the
 * current URL and loading flag that the refresh menu item and the retry dialog reuse. ChromeClient
 * answers geolocation prompts, sometimes by parking the callback until onRequestPermissionsResult
 * delivers the user's choice. The pause and resume callbacks pause and resume the WebView and
 * cookie syncing.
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
import java.lang.reflect.Method;

public class Html120738 extends AndromoActivity {
    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
     * the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	WebView webView;
    MenuItem refreshItem;
	/**
	 * Last URL whose load started, other than about:blank, so the blank page shown after an error
	 * never replaces it. The Retry button and the refresh menu item both reload this URL.
	 */
	private String currentUrl;
    int requestedIndex = -1;
    private int lastIndex = -1;

    /**
     * While false, as it starts, sms and smsto links go to launchSchemeIntent and unknown schemes
     * load in the WebView. When true, the SMS branch is skipped and those URLs reach the
     * external-handler block in handleUrl instead.
     */
    private boolean externalHandlerEnabled = false;
    /**
     * True from onPageStarted until onPageFinished. onCreateOptionsMenu reads it because the menu
     * can be built after a load has already begun.
     */
    private boolean pageLoading = false;

    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt answer in
     * ChromeClient. While false, every page prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Both permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * geoCallback and geoOrigin hold one pending prompt between the permission request and its
     * result. They are cleared once the result is delivered.
     */
    private GeolocationPermissions.Callback geoCallback =  null;
    private String geoOrigin = null;

	@Override
	protected boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
	}

	@Override
	public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitle() {
        return getString(R.string.Html120738_activity_title);
	}

	@Override
	protected boolean isRootActivity() {
		return false;
	}

	@Override
	protected void setContentLayout() {
        setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityType() {
		return "HTML Archive";
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setActivityTitle(R.string.Html120738_activity_title);
        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance, so it has to exist before those run.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        //Force enable HTML5 Database support
        webView.getSettings().setDatabaseEnabled(true);
        // Points HTML5 databases at the app's private databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        //Force enable HTML5 DOM Storage support
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and the third-party cookie switch only exist from Lollipop onwards,
        // so older devices skip both calls.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        // Plugin state is set only on versions newer than ECLAIR_MR1.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        //Enable zoom controls, as configured

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        //Make sure built in Zoom controls are always hidden
        webView.getSettings().setDisplayZoomControls(false);

        // One flag drives zoom support, overview mode and the wide viewport together. With true, a
        // page is laid out to its viewport width and first shown zoomed out to fit the screen.
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads are handed to whatever app views the URL with its MIME type. If no app matches
        // that pair, ExternalLinkHelper.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
 
           @Override
           public void onDownloadStart(String url, String userAgent,
                   String contentDisposition, String mimetype,
                   long contentLength) {
               Intent intent = new Intent(Intent.ACTION_VIEW);
               intent.setDataAndType(Uri.parse(url), mimetype);
               try {
                    startActivity(intent);
               } catch (android.content.ActivityNotFoundException anfe) {
                    ExternalLinkHelper.openUrl(webView.getContext(), url);
               }

           }
        });

        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // both null and empty.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            //Open local file (in assets) when it was requested from another activity:
            String url = "file:///android_asset/Html120738" + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            //Restore state on configuration change or app wake from background
            webView.restoreState(savedInstanceState);
        } else {
            //Or just open the main page
            webView.loadUrl(getString(R.string.Html120738_webview_content));
        }

        // Loads a banner into contentAdLayout; refreshAds repeats the same call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.BANNER);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the WebView's back/forward state into outState. onCreate passes that bundle to
        // restoreState when no navigation extra is present.
        webView.saveState(outState);
    }

    /**
     * Handles storage-quota and geolocation requests from the page.
     */
    private final class ChromeClient extends WebChromeClient {
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimated size and ignores the current quota. For example,
            // an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize*2);
        }

        /**
         * The prompt is allowed at once only if both location permissions are already granted.
         * Otherwise it is stored and the user is asked through the system dialog, possibly after
         * an explanation dialog.
         */
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html120738.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html120738.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Permission was already granted by user.
                    callback.invoke(origin, true, false);
                } else {
                    // A second prompt arriving before the result overwrites these, so only the
                    // latest origin gets an answer.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // If neither permission needs an explanation, the system request is made
                    // directly. Otherwise a dialog shows first: OK requests the permissions, while
                    // Cancel or dismissing the dialog denies the origin.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html120738.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Html120738.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html120738.this, locationPermissions, 1);
                    } else {
                        final String message = getString(R.string.location_permission_request);

                        final DialogInterface.OnClickListener buttonClicked = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html120738.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // user declined the location request
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html120738.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, buttonClicked)
                                .setNegativeButton(android.R.string.cancel, buttonClicked)
                                .setOnCancelListener(cancelled)
                                .create().show();
                    }
                }
            } else {
                // Denies the prompt without retaining the decision, so the page can ask again
                // later.
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Acts only on request code 1 with a prompt pending; any other result goes to the
        // superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            //If request is cancelled, the result arrays are empty.
            boolean allGranted = false;
            // A cancelled request gives an empty array and leaves allGranted false. Otherwise
            // every entry must be granted; for example, [GRANTED, DENIED] breaks out of the loop
            // with false.
            if (grantResults.length > 0) {
                allGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }

                }
            }

            geoCallback.invoke(geoOrigin, allGranted, false);

            // Cleared so that a later result with code 1 falls through to super instead of
            // answering a stale callback.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private final class WebClient extends WebViewClient {
        /**
         * Last URL handled or launched by handleUrl. The about:blank branch uses it to decide
         * where to return.
         */
        String lastUrl = "";

        /**
         * Acts only when the failure is for currentUrl, which filters out failed sub-resources. It
         * replaces the error page with about:blank; since onPageStarted skips that URL, currentUrl
         * still names the failed page for Retry.
         */
        private void showRetryDialog(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html120738.this);
                dialogBuilder.setTitle("No Internet connection");
                dialogBuilder.setMessage("Please check your connection and try again.");
                dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.create().show();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so the error placeholder never becomes the page to refresh or
            // retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            showRefreshProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // Collapses the refresh item's action view that showRefreshProgress expanded, ending
            // the progress display.
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            //Sync cookies for any additional navigation
            CookieSyncManager.getInstance().sync();

            // clearHistory drops the whole back list once the blank error page finishes. After
            // that, canGoBack is false and the Back key closes the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Routes failures to showRetryDialog, whose URL check decides whether the dialog
            // appears.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
            error.getErrorCode();
            // This overload can report sub-resource failures too, but showRetryDialog ignores any
            // URL other than currentUrl.
            showRetryDialog(view, req.getUrl().toString());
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
            // A null or empty URL is swallowed: true tells the WebView not to load anything, and
            // lastUrl records it.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            // The request-based overload passes straight to handleUrl without the empty check.
            return handleUrl(view, req.getUrl());
        }

        /**
         * Sets lastUrl before trying, so it changes even when the launch fails. An errorMessageId
         * of 0 suppresses the toast. The result reports whether startActivity succeeded, though
         * every caller in handleUrl discards it and returns true.
         */
        private boolean launchIntent(String action, Uri url, int errorMessageId) {
            lastUrl = url.toString();
            try {
                Intent intent = new Intent(action, url);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntent, but ExternalLinkHelper builds the intent from the scheme, and any
         * failure shows the same fixed toast.
         */
        private boolean launchSchemeIntent(Uri url, String scheme) {
            lastUrl = url.toString();
            try {
                Intent intent = ExternalLinkHelper.createIntent(url, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * The return value becomes shouldOverrideUrlLoading's answer: true keeps the WebView from
         * loading the URL, false lets it load in place.
         */
        private boolean handleUrl(WebView view, Uri url) {
            String scheme = url.getScheme();
            String urlString = url.toString();

            // App links are checked before any scheme test. They are blocked from loading here
            // whether or not opening them succeeds, and a failure only adds a toast with the
            // display URL.
            if (UrlUtils.isAppLink(url)) {
                if (!ExternalLinkHelper.openAppLink(Html120738.this, url)) {
                    Toast.makeText(getApplicationContext(), 
                    		getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(url)), 
                    		Toast.LENGTH_SHORT).show();
                }

                lastUrl = url.toString();
                return true;
            }

            // tel links are converted to a dial URI and opened with ACTION_DIAL, which opens the
            // dialer without placing the call.
            if ("tel".equals(scheme)) {
                //Do special processing for telephone number
       		 	launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.toDialUri(url), 5432), R.string.dialer_not_available);
       		 	return true;
            } else if (!externalHandlerEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                //Do special processing for openeing external app
                launchSchemeIntent(IntentFactory.buildUri(url, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                //Do special processing for mailto scheme
            	launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5418), R.string.no_email_clients_configured);
            	return true;
            } else if ("geo".equals(scheme)) {
                //Do special processing for opening map location
           		launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5418), R.string.no_app_found_to_open_map_location);
           		return true;
            } else if ("market".equals(scheme)) {
                //Do special processing for opening market into to app store
           		launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5432), R.string.no_app_found_to_open_market_link);
           		return true;
            } else if ("vnd.youtube".equals(scheme)) {
                //Do special processing for opening YouTube Intent
           		launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5383), R.string.no_app_found_to_open_url);
           		return true;
            } else {
            	// When enabled, local URIs still load in the WebView, while every other URL is
            	// converted with IntentFactory.toExternalUri and opened outside. A missing app
            	// only produces a toast; the load is still blocked.
            	if (externalHandlerEnabled) {
                    //This big block of code handles missing support for scheme/Url and shows error if it can't be handled
                    String lastFailedUrl = null;
                    Uri failedUrl = null;

                    // Any exception other than ActivityNotFoundException, such as one thrown
                    // during conversion, leaves this try and falls through to the toast branches
                    // below.
                    try {
                        //Skip building intent for web URLs
                        if (UrlUtils.isLocalUri(url)) {
                            lastUrl = urlString;
                            return false;
                        }

                        //Build intent URL from current url
                        failedUrl = IntentFactory.toExternalUri(url);
                        lastFailedUrl = failedUrl.toString();

                        try {
                            //Open the adjusted URL externally
                            ExternalLinkHelper.openUrl(view.getContext(), lastFailedUrl);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        //Remember the adjusted URL as the last one
                        lastUrl = lastFailedUrl;
                        return true;
                    } catch (Exception ignored) {}

                    //If we're here, opening of URL as originally requested by the page may have failed - tell the user in one of the different ways we can
                    if (UrlUtils.isLocalUri(url)) {
                        //Tell user about the original URL
                        Toast.makeText(getApplicationContext(), 
                        		getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(url))), 
                        		Toast.LENGTH_SHORT).show();

                        //Just goto last URL
                        lastUrl = urlString;
                    } else if (failedUrl != null) {
                        //Tell user about the full URL
                        Toast.makeText(getApplicationContext(),
                        		getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(failedUrl)),
                        		Toast.LENGTH_SHORT).show();

                        //Remember the adjusted URL as the last one
                        lastUrl = lastFailedUrl;
                    } else {
                        //Tell user about the original URL
                        Toast.makeText(getApplicationContext(),
                        		getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(url)),
                        		Toast.LENGTH_SHORT).show();

                        //Just goto last URL
                        lastUrl = urlString;
                    }

            		// The fallback toast names the local URL, or the converted URL if conversion
            		// got that far, or else the original. In each case the load stays blocked and
            		// lastUrl is set to the URL named.
            		return true;
            	}

                // A page navigating to about:blank is turned back to the previous URL. If lastUrl
                // was "tel:..." from a link handled here, handleUrl runs on it again and reopens
                // the dialer; if it was an http page, that page is loaded again.
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    Uri lastLoadedUrl = Uri.parse(lastUrl);

                    boolean schemeSupportedByActivity = false;
                    if (lastLoadedUrl != null) {
                        String lastUrlScheme = lastLoadedUrl.getScheme();

                        schemeSupportedByActivity = "andromo".equals(lastUrlScheme)
                                || "tel".equals(lastUrlScheme)
                                || "mailto".equals(lastUrlScheme)
                                || "geo".equals(lastUrlScheme)
                                || "market".equals(lastUrlScheme)
                                || "vnd.youtube".equals(lastUrlScheme)
                                || "sms".equals(lastUrlScheme)
                                || "smsto".equals(lastUrlScheme);
                    }

                    if (schemeSupportedByActivity) {
                        //If we were just on a page with a supported scheme, try to bounce back into the handler.
                        handleUrl(view, lastLoadedUrl);
                    } else {
                        //Otherwise just try to load the last page again.
                        view.loadUrl(lastUrl);
                    }

                    //Setting true blocks the blank page from being loaded
                    return true;
                } else if ("file:///android_asset/webkit/".equals(urlString)) {
                	// The webkit asset directory loads in place without becoming lastUrl.
                	return false;
        		} else {
        			//Just open all other Urls in this WebView by default, without external handler support
        			lastUrl = urlString;
        			// Every other URL loads in this WebView and becomes lastUrl, which the
        			// about:blank branch returns to.
        			return false;
        		}
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Does nothing until onCreateOptionsMenu has set refreshItem; that is why the menu code calls
     * it again when a load is already running.
     */
    protected void showRefreshProgress() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history, and the activity handles the key only when
        // that history is empty.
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
    
    protected void onStop() {
    	super.onStop();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so that WebClient can expand and collapse its action view as loads start and
        // finish.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            showRefreshProgress();
        }
        
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Reloads currentUrl rather than calling reload, so after an error, when the WebView
            // shows about:blank, refresh returns to the failed page. reload is used only when no
            // URL has been recorded yet.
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
	 * Looks up a public no-argument WebView method by name and calls it. If the method is missing,
	 * not accessible, or throws, nothing happens.
	 */
	private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

	@Override
	protected void onPause() {
        super.onPause();
        // Pauses the WebView by name through reflection, after the activity itself pauses.
        // stopSync here pairs with startSync in onResume.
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
        // Resumes the WebView by name and restarts the cookie syncing that onPause stopped.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void refreshAds() {
    	super.refreshAds();

    	// Reloads the banner into the same layout that onCreate used.
    	AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.BANNER);
	}
}
