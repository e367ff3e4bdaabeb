/*
 * Hosts a WebView that shows bundled HTML pages or a configured URL, with back navigation through
 * page history, a refresh menu item, cookie syncing, geolocation permission handling and routing
 * of special link schemes to other apps. onCreate configures the WebView and picks what to load: a
 * page path from the intent extra under the asset folder, else the saved WebView state, else a URL
 * from a string resource. NavigationClient keeps currentUrl and pageLoading up to date; the
 * options menu reads both to reload and to show or hide the loading indicator. ChromeClient and
 * onRequestPermissionsResult share geoCallback and geoOrigin, which hold a site's location prompt
 * until the runtime permission answer for request code 1 arrives. onPause and onResume pause and
 * resume the WebView by reflection and stop and restart cookie syncing.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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

public class Html22252 extends AndromoActivity {
	@Override
	protected final boolean isHelperEnabled() {
		// helper is static, so every instance of this activity shares the same ActivityHelper.
		return Html22252.helper.isEnabled((AndromoActivity) this, "none");
	}
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;
	/**
	 * Null until the options menu is inflated, which is why both the start and stop of the loading
	 * indicator check it.
	 */
	MenuItem refreshItem;
	/**
	 * Expanding the refresh item's action view is the loading indicator, and onPageFinished
	 * collapses it; before the menu exists this does nothing, and onCreateOptionsMenu shows it
	 * later.
	 */
	protected final void startLoadingAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back first walks the WebView's own history; the activity handles the key only when there
		// is no page to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			if (webView.canGoBack()) {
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
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A page can start loading before the menu is built, so the pending loading state is shown
		// here.
		if (pageLoading) startLoadingAnimation();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// Reloads currentUrl rather than calling reload, because after a connection error the
			// view shows about:blank and reload would only reload that blank page; reload is used
			// only if no page has started yet.
			if (webView != null)
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cookie syncing stops while the activity is paused and restarts in onResume.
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

	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	int pendingState = -1;
	private int pendingCode = -1;
	/**
	 * When true, handleUrl sends non-local links to other apps instead of loading them here, and
	 * sms links go through that same path.
	 */
	private boolean externalHandling = false;
	private boolean pageLoading = false;
	/**
	 * When false, onCreate leaves WebView geolocation off and ChromeClient answers every location
	 * prompt with a denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Site callback and origin saved while a runtime permission request is in flight;
	 * onRequestPermissionsResult answers and then clears them.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	protected final void setContentLayout() {
		Html22252.this.setContentView(R.layout.webview_main);
	}

	/**
	 * URL of the last page that started loading, never about:blank; used by refresh and to tell
	 * main-page errors from other load errors.
	 */
	private String currentUrl;
	
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setActivityTitle(R.string.Html22252_activity_title);
        // Must run before onResume, onPause or onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
 
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new NavigationClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + 
                getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie settings exist only from Lollipop on, so older
        // platforms skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app with ACTION_VIEW and the server's mime type; if no
        // app accepts that pairing, ExternalLinkHelper opens the plain URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, 
                    final String contentDisposition, final String mimetype, final long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (final ActivityNotFoundException e) {
                	ExternalLinkHelper.openUrl(webView.getContext(), url);
                }
            }
        });

		String url = "";

		final Intent thisIntent = getIntent();
		if (thisIntent != null)
			url = thisIntent.getStringExtra("com.dalvitix.dev3.englishaudiobible.NAVIGATION_PAGE");
		
		// Saved WebView state is restored only when no page was requested through the intent; with
		// neither, the default URL from resources loads.
		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Html22252" + url;
	        webView.loadUrl(url);
		} else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Html22252_webview_content));

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
    }

	/**
	 * Stores the WebView's back and forward history so onCreate can restore it when no page extra
	 * is given.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		webView.saveState(outState);
	}
	
    // Calls a WebView method by name, ignoring platforms where it is missing
    private void invokeWebViewMethod(final String methodName) {
        // Only methods without parameters are looked up; the null check covers lifecycle calls
        // made before webView is assigned.
        if (webView != null)
            try {
                final Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (final NoSuchMethodException e) { }
            catch (final IllegalAccessException e) { }
            catch (final InvocationTargetException e) { }
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
	}

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] { 
        "android.permission.ACCESS_FINE_LOCATION", 
        "android.permission.ACCESS_COARSE_LOCATION" 
    };
    
	@Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Results for other request codes, or with no location prompt waiting, go to the
        // superclass unchanged.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array counts as denied; otherwise every entry must be granted, so
        // {GRANTED, DENIED} gives false.
        boolean allGranted = false;
        if (grantResults.length > 0) {
            allGranted = true;
            for (final int result : grantResults)
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
        }
        // The last argument false tells the WebView not to retain the decision; the fields are
        // then cleared so a later result cannot answer a stale prompt.
        geoCallback.invoke(geoOrigin, allGranted, false);
        geoCallback = null;
        geoOrigin = null;
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, 
        		final long currentQuota, final long estimatedSize,
        		final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is raised to twice the estimated size each time it is exceeded, so a 5 MB
            // estimate grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // With both permissions already granted the site is allowed at once and nothing is
                // stored.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html22252.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html22252.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                    callback.invoke(origin, true, false);
                else
                {
                    // Saved before any dialog or request so the dialog buttons and
                    // onRequestPermissionsResult can answer the same prompt.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When the system asks for a rationale, a dialog explains first: OK sends the
                    // permission request, while Cancel or dismissing the dialog denies the site
                    // straight away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html22252.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html22252.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        final String message = getString(R.string.location_permission_request);
                        final OnClickListener ocl = new OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html22252.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html22252.this).setMessage(message)
                                .setPositiveButton(android.R.string.ok, ocl).setNegativeButton(android.R.string.cancel, ocl)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        }).create().show();
                    } else 
                        ActivityCompat.requestPermissions(Html22252.this, locationPermissions, 1);
                }
            } else 
                callback.invoke(origin, false, false);
        }
    }
    
    private final class NavigationClient extends WebViewClient {
    	/**
    	 * Only a failure of the page in currentUrl shows the dialog; the view is blanked and Retry
    	 * reloads currentUrl, while errors for other URLs, such as page resources, are ignored.
    	 */
    	private void showConnectionError(final WebView view, final String url) {
    		if (currentUrl != null && currentUrl.equals(url)) {
    			view.loadUrl("about:blank");
    			final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html22252.this);
    			builder.setTitle("No Internet connection");
    			builder.setMessage("Please check your connection and try again.");
    			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(final DialogInterface dialog, final int which) {
    					if (currentUrl != null)
    						view.loadUrl(currentUrl);
    				}
    			});
    			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(final DialogInterface dialog, final int which) {
    					dialog.dismiss();
    				}
    			});
    			builder.create().show();
    		}
    	}

    	@Override
    	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// about:blank is skipped so currentUrl still names the failed page after
			// showConnectionError blanks the view.
			if (!url.equals("about:blank"))
				currentUrl = url;
    		pageLoading = true;
    		startLoadingAnimation();
    	}

    	@Override
    	public void onPageFinished(final WebView view, final String url) {
    		pageLoading = false;
    		if (refreshItem != null)
    			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    		// Flushes cookies to storage after each finished page.
    		CookieSyncManager.getInstance().sync();
    		// Clearing history when the blank error page finishes means Back cannot land on it or
    		// on the pages before it.
    		if (url.equals("about:blank"))
				view.clearHistory();
    	}
    	
    	@Override
    	public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
    		showConnectionError(view, failingUrl);
    	}

    	@TargetApi(Build.VERSION_CODES.N)
    	@Override
    	public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
    		error.getErrorCode();
    		showConnectionError(view, request.getUrl().toString());
    	}
    	
    	@Override
    	public void onLoadResource(final WebView view, final String url) {
    		
    	}

    	@Override
    	public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
    		return super.shouldInterceptRequest(view, url);
    	}

		/**
		 * Last link handled by this client; when the WebView is sent to about:blank, handleUrl
		 * replays it.
		 */
		String lastUrl = "";

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Null or empty URLs are swallowed so the WebView never tries to load them.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}
		
		/**
		 * Records the link as lastUrl before trying; any exception shows the given toast message
		 * unless it is 0 and returns false, which handleUrl ignores.
		 */
		private boolean launchIntentWithToast(final String action, final Uri data, final int message) {
			lastUrl = data.toString();
    		try {
    			final Intent i = new Intent(action, data);
    			startActivity(i);
    			return true;
    		} catch (final Exception e) {
    			if (message != 0)
    				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    		}
    		return false;
		}

		/**
		 * Like launchIntentWithToast, but ExternalLinkHelper builds the intent from the scheme and
		 * the failure message is fixed.
		 */
		private boolean launchIntentForUri(final Uri data, final String scheme) {
			lastUrl = data.toString();
    		try {
    			final Intent i = ExternalLinkHelper.createIntent(data, scheme);
    			startActivity(i);
    			return true;
    		} catch (final Exception e) {
    			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    		}
    		return false;
		}
		
        /**
         * Returns true when the link is consumed and the WebView must not load it, false to let
         * the WebView load it; checks run in order, so app links win over scheme checks, and the
         * externalHandling branch comes before the asset and blank-page cases.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            String url = uri.getScheme();
            final String filename = uri.toString();
            if (UrlUtils.isAppLink(uri)) {
            	if (!ExternalLinkHelper.openAppLink(Html22252.this, uri))
            		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
            } else if ("tel".equals(url)) {
            	// ACTION_DIAL opens the dialer with the number filled in rather than placing the
            	// call.
            	launchIntentWithToast(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
            } else if (!externalHandling && ("sms".equals(url) || "smsto".equals(url))) {
            	launchIntentForUri(IntentFactory.buildUri(uri, 5432), url);
            } else if ("mailto".equals(url)) {
            	launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(url)) {
            	launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(url)) {
            	launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(url)) {
            	launchIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
            } else if (externalHandling) {
            	Uri externalUri = null;
            	try {
            		if (UrlUtils.isLocalUri(uri)) {
            			lastUrl = filename;
            			return false;
            		}
            		final Uri u = IntentFactory.toExternalUri(uri);
            		externalUri = u;
            		final String externalUrl = u.toString();
            		try {
	        			ExternalLinkHelper.openUrl(view.getContext(), externalUrl);
	        		} catch (final ActivityNotFoundException e) {
	        			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	        		}
	            	lastUrl = externalUrl;
        		} catch (final Exception e) {
        			// The failure message names the most specific URI known: the local URI, else
        			// the converted one if conversion succeeded, else the original.
        			if (UrlUtils.isLocalUri(uri)) {
        				Toast.makeText(getApplicationContext(),
        					getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
        				lastUrl = filename;
        			} else if (externalUri != null) {
        				Toast.makeText(getApplicationContext(),
        					getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
        				lastUrl = externalUri.toString();
        			} else {
        				Toast.makeText(getApplicationContext(),
        					getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
        				lastUrl = filename;
        			}
        		}
            } else if ("file:///android_asset/webkit/".equals(filename)) {
            	return false;
            } else if ("about:blank".equalsIgnoreCase(filename)) {
        		final Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					final String scheme = lastUri.getScheme();
					boolean special = "andromo".equals(scheme) ||
							"tel".equals(scheme) ||
							"mailto".equals(scheme) ||
							"geo".equals(scheme) ||
							"market".equals(scheme) ||
							"vnd.youtube".equals(scheme) ||
							"sms".equals(scheme) ||
							"smsto".equals(scheme);
					if (special)
						handleUrl(view, lastUri);
					else
						view.loadUrl(lastUrl);
				}
            } else {
        		// Any other link is recorded and loaded in the WebView itself.
        		lastUrl = filename;
            	return false;
            }
            return true;
        }
    }

	@Override
	public final void refreshAds() {
        super.refreshAds();
        // Reloads the content-area ad after the superclass refresh, matching the ad loaded at the
        // end of onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
	}

	@Override
	protected final String getActivityTitle() {
		// Uses the same string resource that onCreate passes to setActivityTitle.
		return getString(R.string.Html22252_activity_title);
	} 
}
