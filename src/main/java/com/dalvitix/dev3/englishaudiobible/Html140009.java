/*
 * Shows web content in a WebView screen, either a bundled HTML page or a configured page, and
 * sends links with special schemes to other apps. PageViewClient tracks two URLs as pages load and
 * links are followed: currentUrl drives Refresh and the retry dialog, and lastUrl lets a request
 * for about:blank replay the previous link. ChromeEventClient answers geolocation prompts. It
 * parks the WebView callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult settles it under request code 1. Lifecycle methods pause and resume
 * the WebView and cookie syncing, and the refresh menu item is expanded while a page loads and
 * collapsed when it finishes.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.net.URI;
import java.net.URISyntaxException;

public class Html140009 extends AndromoActivity
{

	/**
	 * These are requested together under request code 1, and onRequestPermissionsResult allows
	 * location only if every returned entry is granted.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Handles WebView chrome callbacks: it grows the web database quota and decides geolocation
	 * prompts, using the activity's permission state.
	 */
	private final class ChromeEventClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
						long totalQuota, WebStorage.QuotaUpdater updater
		)
		{
			// Grants twice the page's estimate whatever the current or total quota is; for
			// example, an estimate of 5 MB yields a 10 MB quota.
			updater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			// When geolocation is off, every origin is refused at once and nothing is stored; the
			// last false means the decision is not remembered.
			if(!geolocationEnabled)
			{
				callback.invoke(origin, false, false);
				return;
			}

			// Both fine and coarse location must already be granted for an immediate allow; if
			// either is missing, the request path below runs.
			if(
				ContextCompat.checkSelfPermission(Html140009.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(Html140009.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before any dialog or request so the later asynchronous answer reaches the
			// right origin; a newer prompt overwrites an older one that is still unresolved.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// The explanatory dialog is shown only when the system reports that a rationale is
			// due; otherwise the system permission prompt appears directly.
			if(ActivityCompat.shouldShowRequestPermissionRationale(Html140009.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Html140009.this, Manifest.permission.ACCESS_COARSE_LOCATION)){

				String message = getString(R.string.location_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int i)
					{
						// OK starts the system request, whose answer arrives in
						// onRequestPermissionsResult; Cancel denies right away; other button
						// values are ignored.
						switch(i)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html140009.this, locationPermissions, 1);
								break;
						}
					}
				};

				// Dismissing the dialog with Back or an outside touch counts as a denial, so the
				// page is not left waiting for an answer.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};

				new AlertDialog.Builder(Html140009.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
			}else{
				ActivityCompat.requestPermissions(Html140009.this, locationPermissions, 1);
			}
		}
	}

	/**
	 * Keeps the navigation state (currentUrl, lastUrl, the loading flag) and decides whether each
	 * link stays in the WebView or goes to another app.
	 */
	private final class PageViewClient extends WebViewClient
	{
		/**
		 * Holds the last link handled so that a later about:blank request can replay it.
		 */
		String lastUrl = "";

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is skipped because it is loaded as the error placeholder; keeping
			// currentUrl on the real page lets Retry and Refresh load it again.
			if(!url.equals("about:blank")) currentUrl = url;
			Html140009.this.loading = true;
			// Expands the refresh action view as a progress indicator; before the menu exists this
			// does nothing, and onCreateOptionsMenu checks loading to catch up.
			Html140009.this.startRefreshing();
		}

		private void showRetryDialog(final WebView view, String url)
		{
			if(Html140009.this.currentUrl != null && Html140009.this.currentUrl.equals(url))
			{
				// Replaces the browser's error page; onPageStarted will not store this URL, and
				// onPageFinished clears history once it has loaded.
				view.loadUrl("about:blank");
				AlertDialog.Builder dialog = new AlertDialog.Builder(Html140009.this);

				dialog.setTitle("No Internet connection");
				dialog.setMessage("Please check your connection and try again.");

				dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int i)
					{
						// Loads the remembered main page, not the blank placeholder that is
						// showing.
						if(Html140009.this.currentUrl != null) view.loadUrl(Html140009.this.currentUrl);
					}
				});

				dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int i)
					{
						dialogInterface.dismiss();
					}
				});

				dialog.create().show();
			}
		}

		/**
		 * Error callback for older platforms; both overloads pass only the failing URL to
		 * showRetryDialog.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showRetryDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();

			// On newer platforms this callback also fires for subresources; the URL comparison in
			// showRetryDialog filters those out.
			showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			Html140009.this.loading = false;
			// Collapses the indicator that onPageStarted expanded.
			if(Html140009.this.refreshItem != null) MenuItemCompat.collapseActionView(Html140009.this.refreshItem);

			// Flushes cookies to storage after each completed load.
			CookieSyncManager.getInstance().sync();

			// Once the error placeholder has loaded, the back list is emptied so Back leaves the
			// activity instead of returning to the failed page.
			if(url.equals("about:blank")) view.clearHistory();
		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A non-empty URL goes through handleUrl; a null or empty one is consumed by returning
			// true, so the WebView loads nothing.
			if(url != null && !url.equals("")) return handleUrl(view, Uri.parse(url));

			lastUrl = url;
			return true;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// Newer platforms pass a request object; its Uri takes the same routing as the string
			// overload.
			return handleUrl(view, request.getUrl());
		}

		private boolean launchIntent(String action, Uri data, int errorId)
		{
			// The target is recorded before the attempt so a blank-page replay can retry it even
			// if no app handles it.
			lastUrl = data.toString();

			try{
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			}catch(Exception ex){
				// Any exception from startActivity shows errorId as a toast unless it is 0, then
				// false is returned; the callers in handleUrl ignore that result.
				if(errorId != 0) Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		private boolean launchChooser(Uri data, String scheme)
		{
			// Works like launchIntent, but builds the intent through ExternalLinkHelper using the
			// scheme and always shows the same failure message.
			lastUrl = data.toString();

			try{
				Intent intent = ExternalLinkHelper.createIntent(data, scheme);
				startActivity(intent);
				return true;
			}catch(Exception ex){
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Returns true when the link is consumed here and false to let the WebView load it. Checks
		 * run in order: app links, tel, sms and smsto when external links are off, mailto, geo,
		 * market, vnd.youtube, the external-links branch, the asset folder, and about:blank.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String theScheme = uri.getScheme();
			String theUrl = uri.toString();

			// App links are handed off first and are always consumed, even if opening fails and
			// only a toast results.
			if(UrlUtils.isAppLink(uri))
			{
				if(!ExternalLinkHelper.openAppLink(Html140009.this, uri))
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT
					).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			if("tel".equals(theScheme))
			{
				// The tel URI is converted to a dial URI and rebuilt with a fixed code.
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call.
				uri = IntentFactory.buildUri(UrlUtils.toDialUri(uri), 5432);
				launchIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
				return true;
			}

			// SMS links are routed here only while externalLinks is false; with it true, they fall
			// through to the external-links branch below.
			if(!Html140009.this.externalLinks)
			{
				if("sms".equals(theScheme) || "smsto".equals(theScheme))
				{
					uri = IntentFactory.buildUri(uri, 5432);
					launchChooser(uri, theScheme);
					return true;
				}
			}

			if("mailto".equals(theScheme))
			{
				uri = IntentFactory.buildUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
				return true;
			}

			if("geo".equals(theScheme))
			{
				uri = IntentFactory.buildUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
				return true;
			}

			if("market".equals(theScheme))
			{
				uri = IntentFactory.buildUri(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
				return true;
			}

			if("vnd.youtube".equals(theScheme))
			{
				uri = IntentFactory.buildUri(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
				return true;
			}

			// With external links on, local URIs stay in the WebView and every other URI is
			// converted and opened outside the app.
			if(Html140009.this.externalLinks)
			{
				Uri externalUri = null;
				String externalUrl = null;

				try{
					if(UrlUtils.isLocalUri(uri))
					{
						lastUrl = theUrl;
						return false;
					}

					externalUri = IntentFactory.toExternalUri(uri);
					externalUrl = externalUri.toString();

					try{
						ExternalLinkHelper.openUrl(view.getContext(), externalUrl);
					}catch(ActivityNotFoundException ex){
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT
						).show();
					}

					// The converted URL is recorded even when no app was found, because the toast
					// path above does not return early.
					lastUrl = externalUrl;
					return true;
				}catch(Exception ex){
					// The failure message names the URI that was reached last: the prepared
					// external one if toExternalUri succeeded, otherwise the original.
					if(UrlUtils.isLocalUri(uri))
					{
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))),
								Toast.LENGTH_SHORT).show();
						lastUrl = theUrl;
					}else if(externalUri != null){
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(externalUri)),
								Toast.LENGTH_SHORT
						).show();
						lastUrl = externalUrl;
					}else{
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
								Toast.LENGTH_SHORT
						).show();
						lastUrl = theUrl;
					}
				}

				// Each failure path still consumes the link, so the WebView never loads a URL that
				// could not be opened outside.
				return true;
			}

			// This asset folder URL is left to the WebView without updating lastUrl.
			if("file:///android_asset/webkit/".equals(theUrl)) return false;

			// A blank page request replays the last link: special schemes are handled again, others reloaded
			if("about:blank".equalsIgnoreCase(theUrl))
			{
				uri = Uri.parse(lastUrl);
				String lastScheme = uri != null ? uri.getScheme() : null;

				boolean handleLastUri = "andromo".equals(lastScheme) ||
						"tel".equals(lastScheme) ||
						"mailto".equals(lastScheme) ||
						"geo".equals(lastScheme) ||
						"market".equals(lastScheme) ||
						"vnd.youtube".equals(lastScheme) ||
						"sms".equals(lastScheme) ||
						"smsto".equals(lastScheme);

				// The result of the recursive call is ignored; the blank request itself is always
				// consumed.
				if(handleLastUri) handleUrl(view, uri);
					else view.loadUrl(lastUrl);

				return true;
			}

			// Ordinary links load in the WebView and become the target for a later replay.
			lastUrl = theUrl;
			return false;
		}
	}

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	WebView webView;

	MenuItem refreshItem;

	private String currentUrl;
	int savedIndex = -1;
	private int savedFlags = -1;
	private boolean externalLinks = false;
	private boolean loading = false;
	/**
	 * The chrome client reads this on every geolocation prompt; onCreate reads it once to turn on
	 * WebView geolocation.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * This single flag sets all zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Set while a location prompt waits for a runtime permission answer;
	 * onRequestPermissionsResult clears it after answering.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
    protected final boolean isHelperEnabled()
	{
        return activityHelper.isEnabled(this, "none");
    }

	@Override
	public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected final String getActivityTitle()
	{
        return getString(R.string.Html140009_activity_title);
    }

    @Override
    protected final void setContentLayout()
	{
        setContentView(R.layout.webview_main);
    }

	/**
	 * Attaches both clients before loading any URL, so the first page's start, finish and error
	 * callbacks are seen. Loading prefers a navigation-page extra inside this activity's asset
	 * folder, then saved WebView state, then the configured content URL.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html140009_activity_title);

        // The cookie sync manager must exist before onPageFinished, onPause and onResume call
        // getInstance.
        CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);

    	webView.setWebChromeClient(new ChromeEventClient());
		if(this.geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie settings exist only from Lollipop on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden in every case, so zoom, when enabled, is by gesture
		// only.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
				// A download is handed to any app that views its MIME type; if none is found, the
				// URL goes to ExternalLinkHelper.openUrl, whose failures are not caught here.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

                try{
					Html140009.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ExternalLinkHelper.openUrl(webView.getContext(), url);
                }
            }
        });

		String navPage = "";
		Intent intent = getIntent();
		if(intent != null) navPage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.NAVIGATION_PAGE");

		// For example, navPage "/../x" gives the path "/android_asset/Html140009/../x", which
		// normalizes to "/android_asset/x" and is rejected, so saved state or the default URL is
		// used.
		if(navPage != null && !navPage.equals("") && isAssetPage("file:///android_asset/Html140009" + navPage))
		{
			String url = "file:///android_asset/Html140009" + navPage;
			webView.loadUrl(url);
		}else{
			if(savedInstanceState != null)
			{
				webView.restoreState(savedInstanceState);
			}else{
				String url = getString(R.string.Html140009_webview_content);
				webView.loadUrl(url);
			}
		}

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Stores the WebView's back and forward state for the restoreState call in onCreate.
		webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Other request codes, or a result with no prompt pending, go to the superclass unchanged.
		if(requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		boolean granted = false;

		// Granted only if the array is non-empty and every entry is granted: {GRANTED, DENIED}
		// gives false, and an empty array, as from a cancelled request, gives false.
		if(grantResults.length > 0)
		{
			for(int grantResult : grantResults)
			{
				if(grantResult == PackageManager.PERMISSION_GRANTED)
				{
					granted = true;
				}else{
					granted = false;
					break;
				}
			}
		}

		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

		// Cleared after answering so a later result cannot reach a callback that has already been
		// used.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	protected final void startRefreshing()
	{
		if(refreshItem != null) MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView history; the activity handles the key only when there is
		// nothing to go back to.
		if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		this.refreshItem = menu.findItem(R.id.refresh);

		// If a page started loading before the menu was created, the indicator is started here.
		if(loading) startRefreshing();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.refresh)
		{
			if(this.webView != null)
			{
				// Refresh loads currentUrl rather than calling reload(), so after the error
				// placeholder the real page comes back; reload() is used only before any page has
				// started.
				if(this.currentUrl != null)
				{
					webView.loadUrl(this.currentUrl);
				}else{
					webView.reload();
				}
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pauses the WebView and stops cookie syncing; onResume restarts both in the same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
    public void onBackPressed()
	{
        super.onBackPressed();
    }

	@Override
	protected final String getActivityType() { return "HTML Archive"; }

	@Override
	protected final boolean isRootActivity() { return false; }

	@Override
	public final void refreshAds()
	{
		super.refreshAds();

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
	}

	// Checks that a navigation page URL resolves to a path under this activity's asset folder
	private static boolean isAssetPage(String url)
	{
		// The path is normalized, resolving "." and ".." segments, before the prefix check; a URL
		// with no path or a path that will not parse gives false.
		String path = Uri.parse(url).getPath();
		if(path == null) return false;

		try{
			String normalized = new URI(null, null, path, null).normalize().getPath();
			return normalized != null && normalized.startsWith("/android_asset/Html140009");
		}catch(URISyntaxException ex){
			return false;
		}
	}

	// Calls a no-argument WebView method by reflection, ignoring any failure
	private void invokeWebViewMethod(String methodName)
	{
		if(this.webView == null) return;

		try{
			// getMethod finds public methods by name only, so on a platform without the method
			// this does nothing.
			Method method = WebView.class.getMethod(methodName);
			method.invoke(this.webView);
		} catch (NoSuchMethodException ex) {
			return;
		} catch (IllegalAccessException ex) {
			return;
		} catch (InvocationTargetException ex){
			return;
		}
	}
}
