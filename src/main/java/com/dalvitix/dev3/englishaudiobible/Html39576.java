/*
 * Hosts one WebView screen that shows bundled HTML pages or a configured start address, and sets
 * up WebView settings, downloads, cookies, geolocation permission and link routing. onCreate
 * configures the view and picks the first page from an intent extra, saved state or a string
 * resource. The two inner clients then feed page-loading state into the refresh menu item and
 * route each navigation through handleUrl. handleUrl hands special schemes to other apps via
 * intents, and either keeps ordinary links in the WebView or, when useExternalHandler is set,
 * opens them outside it. A geolocation prompt can be parked in geoCallback and geoOrigin until the
 * runtime permission result arrives.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.lang.reflect.Method;

@SuppressWarnings("unused")
public class Html39576 extends AndromoActivity
{
	/**
	 * Request code that ties the runtime location permission result back to a pending WebView
	 * geolocation prompt; onRequestPermissionsResult handles only results carrying this code.
	 */
	private static final int PERMISSION_REQUEST_LOCATION = 1;
	/**
	 * Static, so every instance of this activity shares one helper; isHelperEnabled queries it
	 * with the current activity.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Both location permissions are requested together, and a pending prompt is allowed only if
	 * every returned result is granted.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION };
	
	@Override
	protected final boolean isHelperEnabled() { return activityHelper.isEnabled(this, "none"); }
	
	@Override
	public final String[] getActivityClasses() {
		// The class list comes from a resource array, so changing it means editing resources, not
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html39576_activity_title);
	}
	
	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected final boolean isRootActivity() {
		return false;
	}

	int loadState = -1;
	/**
	 * Last non-blank URL whose load started; showConnectionError reacts only to failures of this
	 * URL, and both the refresh item and the Retry button reload it.
	 */
	private String currentUrl;
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use checks for null; its action view is
	 * expanded while a page loads and collapsed when it finishes.
	 */
	MenuItem refreshItem;

	private int pendingRequest = -1;
	/**
	 * When true, handleUrl sends non-local links out of the WebView, and sms/smsto links fall
	 * through to that path instead of startMappedIntent.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because a
	 * page may already be loading before the menu exists.
	 */
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * location prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html39576_activity_title);

		// The sync manager must exist before onPause, onResume and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppWebChromeClient());
		
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are kept under the app's own data directory, built from its package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and the third-party cookie call exist only from Lollipop on, hence
		// the version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// The on-screen zoom buttons stay hidden even when zoom is enabled, leaving pinch zoom as
		// the only control.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// The WebView does not save downloads itself; each one is offered as a VIEW intent with
		// the server's MIME type, and if no app claims it the URL goes to
		// ExternalLinkHelper.openUrl instead.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition,
				String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				} catch (ActivityNotFoundException e)
				{
					ExternalLinkHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String strStartPage = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			strStartPage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.NAVIGATION_PAGE");
		}
		// getStringExtra returns null when the extra is absent, so both null and empty fall
		// through to the other sources.
		if (strStartPage != null && !strStartPage.equals(""))
		{
			String url = "file:///android_asset/Html39576" + strStartPage;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null) {
			// The extra still outranks saved state, so a recreated activity whose intent carries
			// the extra reloads that page rather than restoring its history.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html39576_webview_content));
		}
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdConfig.AdSize.DEFAULT);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Stores the WebView's back/forward list and page state so onCreate can call restoreState
		// when no start-page extra is given.
		webView.saveState(savedInstanceState);
	}
	
	/**
	 * These two hold a WebView geolocation prompt while the permission request or rationale dialog
	 * is pending; onRequestPermissionsResult answers and clears them.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results with other request codes, or those arriving with no pending prompt, go to the
		// superclass.
		if (requestCode == PERMISSION_REQUEST_LOCATION && geoCallback != null && geoOrigin != null) {
			boolean allowed = true;
			// An empty grantResults array counts as denial, and otherwise a single denied entry
			// denies. Example: results {GRANTED, DENIED} give allowed = false.
			if (grantResults.length > 0) {
				for (int permissionResult : grantResults) {
					if (permissionResult != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			} else {
				allowed = false;
			}
			// The final false tells the WebView not to remember the decision, so the origin will
			// prompt again next time.
			geoCallback.invoke(geoOrigin, allowed, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * An expanded action view on the refresh item marks a load in progress; onPageFinished
	 * collapses it.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first; the activity handles the key only when there is no
		// page to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// If a page started loading before the menu was created, the refresh item is put into its
		// loading state now.
		if (loading) updateRefreshItem();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
	        if (webView != null) {
				// Reloads currentUrl rather than the page now shown, which matters after an error
				// has swapped in about:blank; falls back to reload when no page has started yet.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		// WebView.onPause and onResume are called through reflection, so a version without those
		// methods simply skips the call.
		invokeWebViewMethod("onPause");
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
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//**************************************************************************************************************
	// WebChrome client
	//**************************************************************************************************************

	private final class AppWebChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
			long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Each quota request is answered with twice the estimated database size, without
			// consulting totalQuota. Example: an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}
		
		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				boolean hasFineLocationPermission = ContextCompat.checkSelfPermission(Html39576.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				boolean hasCoarseLocationPermission = ContextCompat.checkSelfPermission(Html39576.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				// Only when both permissions are already granted is the origin allowed at once;
				// otherwise the callback and origin are stored for the later answer.
				if (hasFineLocationPermission && hasCoarseLocationPermission) {
					callback.invoke(origin, true, false);
				} else {
					geoCallback = callback;
					geoOrigin = origin;
					// If the system advises a rationale for either permission, a dialog explains
					// first and only OK triggers the request; otherwise the system request is made
					// at once.
					boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html39576.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html39576.this, Manifest.permission.ACCESS_COARSE_LOCATION);
					if (!shouldShowRationale) {
						ActivityCompat.requestPermissions(Html39576.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
					} else {
						String message = getString(R.string.location_permission_request);
						android.content.DialogInterface.OnClickListener permissionListener =
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public final void onClick(android.content.DialogInterface dialog, int which) {
										switch (which) {
											case android.content.DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Html39576.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
												break;
											case android.content.DialogInterface.BUTTON_NEGATIVE:
												// Both Cancel and dismissing the dialog deny the
												// pending origin, again without remembering the
												// choice.
												geoCallback.invoke(geoOrigin, false, false);
												break;
										}
									}
								};
						android.content.DialogInterface.OnCancelListener cancelListener =
								new android.content.DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(android.content.DialogInterface dialog) {
										geoCallback.invoke(geoOrigin, false, false);
									}
								};
						new AlertDialog.Builder(Html39576.this).
								setMessage(message).
								setPositiveButton(android.R.string.ok, permissionListener).
								setNegativeButton(android.R.string.cancel, permissionListener).
								setOnCancelListener(cancelListener).
								create().
								show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
    }

	//**************************************************************************************************************
	// WebView client
	//**************************************************************************************************************

	private final class AppWebViewClient extends WebViewClient
	{
		/**
		 * Most recent navigation target recorded by handleUrl or the intent helpers; when the
		 * WebView is sent to about:blank, handleUrl uses it to repeat that navigation.
		 */
		String lastUrl = "";

		/**
		 * Only a failure of the main page (the URL held in currentUrl) shows the dialog; failing
		 * resources with other URLs are ignored. The page becomes about:blank, which onPageStarted
		 * does not record, so Retry still reloads the failed URL.
		 */
		private void showConnectionError(final WebView view, String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				AlertDialog.Builder builder = new AlertDialog.Builder(Html39576.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener() {
					@Override
					public final void onClick(android.content.DialogInterface dialog, int whichButton) {
						if (currentUrl != null) view.loadUrl(currentUrl);
					}
				});
				builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
					@Override
					public final void onClick(android.content.DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) currentUrl = url;
			loading = true;
			updateRefreshItem();
		}
		
		@Override
		public final void onPageFinished(WebView view, String address) {
			loading = false;
			if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
			// Clearing history on about:blank keeps the error placeholder out of Back navigation.
			if (address.equals("about:blank")) view.clearHistory();
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Error callback for versions before N; both overloads feed the same dialog path.
			showConnectionError(view, failingUrl);
		}
        
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
    	    showConnectionError(view, request.getUrl().toString());
		}
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading anything, and is still recorded as
			// lastUrl.
			if (url != null && !url.equals("")) {
		        return handleUrl(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
	    }
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	        return handleUrl(view, request.getUrl());
	    }
		
		/**
		 * Returns true if an activity started; on any exception it shows the given toast unless
		 * the resource id is 0, then returns false. lastUrl is set before the attempt, so it is
		 * recorded either way, and callers in handleUrl report the URL as handled whatever the
		 * result.
		 */
		private boolean startExternalIntent(String intentActionName, Uri intentData, int failToastMessageResId) {
			lastUrl = intentData.toString();
			Intent intent;
			try {
				intent = new Intent(intentActionName, intentData);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (failToastMessageResId != 0) Toast.makeText(getApplicationContext(), failToastMessageResId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		/**
		 * Follows the same pattern as startExternalIntent, but builds the intent with
		 * ExternalLinkHelper.createIntent from the original scheme and always uses the generic
		 * no-app toast.
		 */
		private boolean startMappedIntent(Uri originalUri, String originalScheme) {
			lastUrl = originalUri.toString();
			Intent intent;
			try {
				intent = ExternalLinkHelper.createIntent(originalUri, originalScheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		/**
		 * Returns true when the WebView must not load the URL itself and false to let it load.
		 * Branches are tested in order, so app links and special schemes are caught before the
		 * useExternalHandler branch; a mailto link still goes to the mail intent even with
		 * external handling on.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String stringUrl = uri.toString();
			if (UrlUtils.isAppLink(uri)) {
				if (!ExternalLinkHelper.openAppLink(Html39576.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				startExternalIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!Html39576.this.useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startMappedIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startExternalIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startExternalIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startExternalIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startExternalIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (Html39576.this.useExternalHandler) {
				Uri externalUri = null;
				String externalUrl = null;
				try {
					// Local URIs stay in the WebView even in external-handler mode.
					if (UrlUtils.isLocalUri(uri)) {
						lastUrl = stringUrl;
						return false;
					}
					externalUri = IntentFactory.toExternalUri(uri);
					externalUrl = externalUri.toString();
					
		    		try {
						ExternalLinkHelper.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e){
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception e) { }
				if (UrlUtils.isLocalUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = stringUrl;
				} else if (externalUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = stringUrl;
				}
			} else if ("file:///android_asset/webkit/".equals(stringUrl)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(stringUrl)) {
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("andromo".equals(lastScheme) ||
						"tel".equals(lastScheme) ||
						"mailto".equals(lastScheme) ||
						"geo".equals(lastScheme) ||
						"market".equals(lastScheme) ||
						"vnd.youtube".equals(lastScheme) ||
						"sms".equals(lastScheme) ||
						"smsto".equals(lastScheme)
					) handleUrl(view, lastUri); else view.loadUrl(lastUrl);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// An ordinary URL is recorded and then loaded by the WebView itself.
				lastUrl = stringUrl;
				return false;
			}
			return true;
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; any lookup or invocation
	 * failure is ignored, and nothing happens before webView is assigned.
	 */
	private void invokeWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e)
			{
			} catch (IllegalAccessException e)
			{
			} catch (InvocationTargetException e)
			{
			}
		}
	}
	
	@Override
	public final void refreshAds() {
		super.refreshAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdConfig.AdSize.DEFAULT);
	}}
