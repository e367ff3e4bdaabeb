/*
 * Hosts a WebView that shows bundled HTML asset pages or a configured start URL, and routes link
 * clicks to other apps by URL scheme. onCreate configures the WebView and picks the first page.
 * PageViewClient tracks the current URL and the loading state, which drive the refresh menu item
 * and the retry dialog. PageChromeClient holds a geolocation callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it under request code 1. Pause and
 * resume are forwarded to the WebView and to cookie syncing.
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

public class Html141451 extends AndromoActivity {

	WebView webView;
	MenuItem refreshItem;

	/**
	 * Last URL whose load started, other than about:blank; the refresh item and the retry dialog
	 * reload it.
	 */
	private String currentUrl;

	int pageIndex = -1;

	/**
	 * Requested together under request code 1, the code onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();

	private int lastRequestCode = -1;

	/**
	 * While true, handleUrl hands every non-local link to an outside app, and the code after that
	 * branch in handleUrl is not reached.
	 */
	private boolean useExternalHandler = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows the refresh progress.
	 */
	private boolean loading = false;
	/**
	 * While false, geolocation stays off in the settings and every page prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for all five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Held only while a location permission request or rationale dialog is outstanding.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	protected final boolean isHelperEnabled() {
		return andromoHelper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean isRootActivity() {
		return false;
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html141451_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html141451_activity_title);

		// The instance must exist before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookie settings exist only from API 21, so older
		// devices keep the defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			// Turn plugins on
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Pinch zoom works, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are offered to an app that views the reported MIME type; if no activity
		// matches, ExternalLinkHelper.openUrl gets the URL instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				String mimeType = mimetype;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					ExternalLinkHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// Retrieve intent extras
		String pageName = "";
		// First page, in order of priority: the navigation extra, then the saved back/forward
		// state, then the default content URL resource.
		Intent i = getIntent();
		if (i != null) {
			pageName = i.getStringExtra("com.dalvitix.dev3.englishaudiobible.NAVIGATION_PAGE");
		}

		if (pageName != null && !pageName.equals("")) {
			String url = "file:///android_asset/" + "Html141451" + pageName;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html141451_webview_content));
		}

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the WebView history that onCreate restores when no navigation extra is given.
		webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only the geolocation request with a callback still pending; every other result
		// goes to the superclass.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Grant only when at least one result came back and each one is granted; an empty array,
		// as from a cancelled request, counts as denied.
		boolean granted = false;
		if (grantResults.length > 0) {
			granted = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		}

		// retain is false, so the page is asked again next time; clearing afterwards keeps a later
		// result from reusing this callback.
		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored refreshItem.
	 */
	protected final void showRefreshing() {
		if (refreshItem != null) {
			MenuItem item = refreshItem;
			android.support.v4.view.MenuItemCompat.expandActionView(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and leaves the activity only when there is none.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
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
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}

		if (webView != null) {
			// Loads currentUrl rather than calling reload, because after a connection error the
			// view shows about:blank and reload would reload only the blank page.
			if (currentUrl != null) {
				webView.loadUrl(currentUrl);
			} else {
				webView.reload();
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reflection lets the WebView's own pause and resume run without a compile-time reference
		// to those methods.
		callWebViewMethod("onPause");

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
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
	}

	/**
	 * Looks up a public no-argument WebView method by name and invokes it; if lookup or invocation
	 * fails, the call is silently skipped.
	 */
	private void callWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	private final class PageChromeClient extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (Html141451.this.geolocationEnabled) {
				// Location is allowed only when both the fine and the coarse permission are held.
				boolean permissionsGranted =
						android.support.v4.content.ContextCompat.checkSelfPermission(Html141451.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
								&& android.support.v4.content.ContextCompat.checkSelfPermission(Html141451.this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED;

				if (permissionsGranted) {
					callback.invoke(origin, true, false);
				} else {
					// Kept so that the permission result or the dialog can answer the page later.
					Html141451.this.pendingGeoCallback = callback;
					Html141451.this.pendingGeoOrigin = origin;

					// When either permission calls for a rationale, a dialog explains first: OK
					// requests the permissions, while Cancel or dismissing it denies the page.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html141451.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html141451.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String rationale = Html141451.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html141451.this, Html141451.locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										Html141451.this.pendingGeoCallback.invoke(Html141451.this.pendingGeoOrigin, false, false);
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialogInterface) {
								Html141451.this.pendingGeoCallback.invoke(Html141451.this.pendingGeoOrigin, false, false);
							}
						};
						// Both buttons share one listener, which switches on the button id.
						new android.support.v7.app.AlertDialog.Builder(Html141451.this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					} else {
						ActivityCompat.requestPermissions(Html141451.this, Html141451.locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class PageViewClient extends WebViewClient {

		/**
		 * URL last handed out or passed through; a navigation to about:blank uses it to return to
		 * where the user was.
		 */
		String lastUrl = "";

		private void showConnectionError(WebView view, String url) {
			final WebView finalView = view;
			// Only a failure of the page in currentUrl shows the dialog, so failing URLs other
			// than the current page leave the page alone.
			if (currentUrl != null && currentUrl.equals(url)) {
				// The blank page replaces the error page; onPageStarted skips recording it, so
				// currentUrl still names the failed page for Retry.
				view.loadUrl("about:blank");

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html141451.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int whichButton) {
						if (Html141451.this.currentUrl != null) {
							finalView.loadUrl(currentUrl);
						}
					}
				});

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps currentUrl on the real page for refresh and retry after
			// an error.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			loading = true;
			showRefreshing();
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();

			// Clearing history here stops Back from returning to the blanked error page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}

		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			// The request-based callback reaches the same dialog, keyed by the request URL.
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed, so the WebView never tries to load it.
			if (url != null && !url.equals("")) {
				Uri parsed_url = Uri.parse(url);
				return handleUrl(view, parsed_url);
			} else {
				lastUrl = url;
				return true;
			}
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Returns true once an activity starts; on any exception it shows errorMessage unless that
		 * is 0 and returns false, though every caller returns true whatever the outcome.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessage) {
			lastUrl = uri.toString();

			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if(errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * Like launchIntent, but the intent comes from ExternalLinkHelper and failure always shows
		 * the same message.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			int errorMessage = R.string.no_app_found_to_open_url;

			try {
				Intent i = ExternalLinkHelper.createIntent(uri, scheme);
				startActivity(i);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Checks run in order and the first match wins: app links, then special schemes, then the
		 * external handler, then blank-page recovery. True means handled here; false lets the
		 * WebView load the URL itself.
		 */
		private boolean handleUrl(WebView view, Uri parsed_url) {
			String proto = parsed_url.getScheme();
			String url = parsed_url.toString();

			if (UrlUtils.isAppLink(parsed_url)) {
				if(!ExternalLinkHelper.openAppLink(Html141451.this, parsed_url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(parsed_url)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = parsed_url.toString();
				return true;
			}

			// tel:
			if ("tel".equals(proto)) {
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.toDialUri(parsed_url), 5432), R.string.dialer_not_available);
				return true;
			}

			// sms:
			if ((!Html141451.this.useExternalHandler) && ("sms".equals(proto) || "smsto".equals(proto))) {
				launchExternalIntent(IntentFactory.buildUri(parsed_url, 5432), proto);
				return true;
			}

			// mailto:
			if ("mailto".equals(proto)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(parsed_url, 5418), R.string.no_email_clients_configured);
				return true;
			}

			// geo:
			if ("geo".equals(proto)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(parsed_url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			// market:
			if ("market".equals(proto)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(parsed_url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			// youtube:
			if ("vnd.youtube".equals(proto)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(parsed_url, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Enabling external handler
			if (useExternalHandler) {

				Uri external_uri = null;
				String external_url = null;
				try {
					// Local URIs stay in the WebView, so bundled pages keep working with the
					// external handler on.
					if (UrlUtils.isLocalUri(parsed_url)) {
						lastUrl = url;
						return false;
					}

					external_uri = IntentFactory.toExternalUri(parsed_url);
					external_url = external_uri.toString();
					try {
						ExternalLinkHelper.openUrl(view.getContext(), external_url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = external_url;
					return true;
				} catch (Exception e) {
					if (UrlUtils.isLocalUri(parsed_url)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(parsed_url))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else if (external_uri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(external_uri)), Toast.LENGTH_SHORT).show();
						lastUrl = external_url;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(parsed_url)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					return true;
				}
			}

			// Android webkit base folder
			if("file:///android_asset/webkit/".equals(url)) {
				return false; // do not override
			}

			// Load previous url
			else if ("about:blank".equalsIgnoreCase(url)) {
				Uri parsed_last_url = Uri.parse(lastUrl);
				// Check whether the last URL uses a scheme handled here
				boolean supported = false;
				if (parsed_last_url != null) {
					String last_proto = parsed_last_url.getScheme();
					supported = "andromo".equals(last_proto) || "tel".equals(last_proto)
					|| "mailto".equals(last_proto) || "geo".equals(last_proto) || "market".equals(last_proto)
					|| "vnd.youtube".equals(last_proto) || "sms".equals(last_proto) || "smsto".equals(last_proto);
				}

				// Last URL supported, reprocess it
				if(supported) {
					handleUrl(view, parsed_last_url);
				}

				// Load last URL
				else {
					view.loadUrl(lastUrl);
				}

				return true;
			}

			// Any remaining URL is recorded and loaded by the WebView.
			lastUrl = url;
			return false;
		}
	}


}
