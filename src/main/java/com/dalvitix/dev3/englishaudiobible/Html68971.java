/*
 * Shows bundled HTML pages or a configured start URL in a WebView and decides, link by link,
 * whether a URL loads in place or goes to another app or an external browser. onCreate sets up the
 * WebView and attaches the two client classes before the first load, so that every navigation
 * passes through handleUrl. The fields currentUrl, isLoading and refreshItem are shared between
 * the client callbacks and the options menu: they drive the refresh spinner, the Refresh action
 * and the retry dialog. Geolocation prompts from pages are held in pendingGeoCallback and
 * pendingGeoOrigin until the runtime permission result arrives in onRequestPermissionsResult.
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html68971 extends AndromoActivity
{
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult needs every entry granted before it allows the page's geolocation
	 * request.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Static, so one helper instance serves every instance of this activity.
	 */
	private static ActivityHelper andromoHelper = new ActivityHelper();
	/**
	 * Stays null until onCreateOptionsMenu runs, so each use checks for null first.
	 */
	MenuItem refreshItem;
	WebView webView;
	/**
	 * Last page URL that started loading, not counting about:blank. Retry and Refresh reload it,
	 * and showConnectionError compares it with the failing URL.
	 */
	private String currentUrl;
	private int savedIndex = -1;
	/**
	 * When true, handleUrl sends non-local links that no scheme branch took to an external
	 * handler. The sms/smsto branch and all checks after the external branch run only when it is
	 * false.
	 */
	private boolean openExternally = true;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built during a load can show
	 * the spinner right away.
	 */
	private boolean isLoading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's geolocation callback from the moment a permission request or rationale
	 * dialog starts until the result is delivered; it is then reset to null.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	protected final boolean isHelperEnabled()
	{
		return andromoHelper.isEnabled(this, "none");
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);		
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Html68971_activity_title);
	}
	
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html68971_activity_title);
	    // The CookieSyncManager instance must exist before getInstance() is called in
	    // onPageFinished, onPause and onResume.
	    CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		
		// Both clients are attached before any loadUrl call, so the first page already goes
		// through the routing and error handling.
		webView.setWebChromeClient(new ArchiveChromeClient());
		if (this.geolocationEnabled){ webView.getSettings().setGeolocationEnabled(true); }
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);		
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
	    webView.getSettings().setDomStorageEnabled(true);
	    // From Lollipop on, third-party cookies are off by default and mixed content is
	    // restricted. Compatibility mode lets an https page load some http subresources.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	    }
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
	    {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	    }
		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// Downloads are handed to an app registered for the URL and its MIME type. If none exists,
		// the URL goes to ExternalLinkHelper.openUrl instead.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
					ExternalLinkHelper.openUrl(webView.getContext(), url);
				}
			}
			}
		);
		String pageName="";
    	Intent intent = getIntent();
    	if(intent != null)
    		pageName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.NAVIGATION_PAGE");
    	if(pageName != null && !pageName.equals(""))
    	{
    		String url = "file:///android_asset/Html68971" + pageName;
    		webView.loadUrl(url);
    	}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Html68971_webview_content));
		}
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdSize.BANNER);
	}
	
	@Override
	public void onSaveInstanceState(Bundle toSave)
	{
		// Writes the WebView's page and back/forward list into the bundle. onCreate restores it
		// only when no navigation extra is present.
		webView.saveState(toSave);
	}

	/**
	 * Routes each navigation, tracks the loading state for the menu, and replaces a failed main
	 * page with about:blank plus a retry dialog.
	 */
	private final class ArchiveWebViewClient extends WebViewClient
	{		
		/**
		 * Last URL that handleUrl dealt with or handed to another app. The about:blank branch of
		 * handleUrl reads it to decide where navigation should really go.
		 */
		String lastUrl = "";

		/**
		 * Overload used on API 24 and above. It sends the request's Uri straight to handleUrl, as
		 * the string overload does for older versions.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Called for failed subresources too, but showConnectionError acts only when the failing
		 * URL equals currentUrl, so only main-page failures show the dialog.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{
			// A null or empty URL is swallowed: returning true stops the WebView from loading
			// anything.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
			else
			{
				final Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}
		}
		
		/**
		 * Starts an activity for the action and Uri and returns true on success. On any exception
		 * it shows the toast unless errorMessage is 0, and returns false. Callers ignore the
		 * result and return true, so the link never loads in the WebView.
		 */
		private boolean launchIntentForScheme(String action, Uri uri, int errorMessage)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true; // It worked! We're done - don't load this link in the web view.
			}
			catch(Exception ex)
			{
				if(errorMessage != 0)
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Like launchIntentForScheme, but the intent comes from ExternalLinkHelper.createIntent
		 * for the given scheme, and failure always shows the generic no-app toast.
		 */
		private boolean openWithApp(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = ExternalLinkHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch(Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Return value follows shouldOverrideUrlLoading: true means the URL was handled here,
		 * false lets the WebView load it. Checks run in order: app links, then the fixed schemes,
		 * then the external branch, then the asset and about:blank cases. The first match wins.
		 */
		private boolean handleUrl(final WebView view, final Uri theUri)
		{
			String fallbackUrl = null;
			Uri fallbackUri = null;

			final String scheme = theUri.getScheme();
			final String url = theUri.toString();

			if (UrlUtils.isAppLink(theUri))
  			{
  				// The user wants to browse an external site.
  				if(!ExternalLinkHelper.openAppLink(Html68971.this, theUri))
  					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(theUri)), Toast.LENGTH_SHORT).show();
  				
				lastUrl = theUri.toString();
  				return true;
  			}

  			// The phone Uri is converted by UrlUtils.toDialUri before the intent Uri is built, and
  			// ACTION_DIAL opens the dialer without placing a call.
  			if ("tel".equals(scheme))
  			{
  				// User wants to open the dialer with a particular phone number.
  				launchIntentForScheme(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.toDialUri(theUri), 5432), R.string.dialer_not_available);
  				return true;
  			}
  			else if(!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
  			{
  				openWithApp(IntentFactory.buildUri(theUri, 5432), scheme);
  				return true;
  			}
  			else if ("mailto".equals(scheme))
  			{
				// User wants to compose an email.
  				launchIntentForScheme(Intent.ACTION_VIEW, IntentFactory.buildUri(theUri, 5418), R.string.no_email_clients_configured);
  				return true;
  			}
  			else if ("geo".equals(scheme))
  			{
  				// User wants to view a map location in an app that supports it.
  				launchIntentForScheme(Intent.ACTION_VIEW, IntentFactory.buildUri(theUri, 5418), R.string.no_app_found_to_open_map_location);
  				return true;
  			}
  			else if ("market".equals(scheme))
  			{
  				// User wants to view an app in the market.
  				launchIntentForScheme(Intent.ACTION_VIEW, IntentFactory.buildUri(theUri, 5432), R.string.no_app_found_to_open_market_link);
  				return true;
  			}
  			else if ("vnd.youtube".equals(scheme))
  			{
  				// User wants to view a youtube video in an app that supports it.
  				launchIntentForScheme(Intent.ACTION_VIEW, IntentFactory.buildUri(theUri, 5383), R.string.no_app_found_to_open_url);
  				return true;
  			}
  			else if (openExternally == true)
  			{
  				try
  				{
  					if(UrlUtils.isLocalUri(theUri))
  					{
  						lastUrl = url;
  						return false;
  					}
  					
  					fallbackUri = IntentFactory.toExternalUri(theUri);
  					fallbackUrl = fallbackUri.toString();

  					// The inner catch covers the case where no app can open the converted URL: it
  					// shows a toast but still counts the link as handled. The outer catch covers
  					// failures in the conversion or the local check.
  					try
  					{
  						ExternalLinkHelper.openUrl(view.getContext(), fallbackUrl);
  					}
  					catch(android.content.ActivityNotFoundException ex)
  					{
  						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
  					}
  					
					lastUrl = fallbackUrl;
  					return true;
  				}
  				catch(Exception ex)
  				{
  					// The failure toast names the most useful URL: the original for local URIs,
  					// the converted URL if conversion got that far, or else the original.
  					if (com.dalvitix.dev3.englishaudiobible.UrlUtils.isLocalUri(theUri))
  					{
  						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(theUri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
  					}
  					else if (fallbackUri != null)
  					{
  						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
  						lastUrl = fallbackUrl;
  					}
  					else
  					{
  						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(theUri)), Toast.LENGTH_SHORT).show();
  						lastUrl = url;
  					}
  					return true;
  				}
  			}

  			// This bundled asset directory URL always loads inside the WebView.
  			if ("file:///android_asset/webkit/".equals(url) == true)
  			{
  				return false;
  			}

  			// When navigation reaches about:blank, the target is rebuilt from lastUrl. A scheme
  			// that is handled externally is sent through handleUrl again, for example "mailto:a@b"
  			// relaunches the mail app. Any other URL is loaded into the WebView, and the blank
  			// page itself is never loaded through this path.
  			if ("about:blank".equalsIgnoreCase(url))
  			{
  				boolean isValid = false;

  				final Uri uri = Uri.parse(lastUrl);
  				if (uri != null)
  				{
  					final String thisScheme = uri.getScheme();
  					isValid = ("andromo".equals(thisScheme) == true
  							|| "tel".equals(thisScheme) == true
  							|| "mailto".equals(thisScheme) == true
  							|| "geo".equals(thisScheme) == true
  							|| "market".equals(thisScheme) == true
  							|| "vnd.youtube".equals(thisScheme) == true
  							|| "sms".equals(thisScheme) == true
  							|| "smsto".equals(thisScheme) == true);
  				}

  				if (isValid == true)
  				{
  					handleUrl(view, uri);
  				}
  				else
  				{
  					view.loadUrl(lastUrl);
  				}
				
				return true;
  			}

				// Default case: record the URL and let the WebView load it normally.
				lastUrl = url;
				return false;
			}

			@Override
			public final void onPageStarted(final WebView view, final String url, final Bitmap favicon)
			{
				// about:blank is skipped so that, after an error swaps in the blank page,
				// currentUrl still points at the real page for Retry and Refresh.
				if(!url.equals("about:blank"))
	    			currentUrl = url;
		    	isLoading = true;
		    	showLoadingState();
			}

			@Override
			public final void onPageFinished(final WebView view, final String url)
			{
		    	// Stops the refresh spinner and flushes cookies to storage.
		    	isLoading = false;
		    	if(refreshItem != null)
		    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
				
			    CookieSyncManager.getInstance().sync();
			    
				// Clearing history on the blank page leaves canGoBack false, so Back in onKeyDown
				// falls through to the activity instead of returning to the failed page.
				if(url.equals("about:blank"))
					view.clearHistory();
			}
			
			/**
			 * Pre-API 24 error callback; it uses the same main-page check through
			 * showConnectionError.
			 */
			@Override
			public final void onReceivedError(final WebView view, int errorCode, String description, String failingUrl)
			{
				showConnectionError(view, failingUrl);
			}

			private void showConnectionError(final WebView view, String failingUrl)
			{
				// Only a failure of the current page replaces the content with about:blank. Retry
				// reloads currentUrl, and Cancel just closes the dialog and leaves the blank page
				// showing.
				if(currentUrl != null && currentUrl.equals(failingUrl))
				{
					view.loadUrl("about:blank");
					final android.support.v7.app.AlertDialog.Builder alertbox = new android.support.v7.app.AlertDialog.Builder(Html68971.this);
	    			alertbox.setTitle("No Internet connection");
	    			alertbox.setMessage("Please check your connection and try again.");
	    			alertbox.setPositiveButton("Retry", new DialogInterface.OnClickListener()
	    				{
		    			  	public final void onClick(DialogInterface arg0, int arg1)
		    			  	{
		    			  		if(currentUrl != null)
		    			  		{
		    			  			view.loadUrl(currentUrl);
		    			  		}
		    			  	}
		    				});

	    			alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
	    				{
		    			  	public final void onClick(DialogInterface arg0, int arg1)
		    			  	{
		    			  		arg0.dismiss();
		    			  	}
		    				});
	    			alertbox.create().show();
				}
			}

			@Override
			public final void onLoadResource(WebView view, String url) { }

			/**
			 * Returns the base class result, so requests load normally with no interception.
			 */
			@Override
			public final WebResourceResponse shouldInterceptRequest(final WebView view, String url)
			{
				return super.shouldInterceptRequest(view, url);
			}
		}
		
	/**
	 * Grows the web database quota and links page geolocation requests to Android runtime
	 * permissions.
	 */
	private final class ArchiveChromeClient extends WebChromeClient
	{
		
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
		        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
	        // Grants twice the estimated size, for example an estimate of 5 MB gets a 10 MB quota.
	        quotaUpdater.updateQuota(estimatedSize * 2);
	    }

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// Three cases when enabled: grant at once if both permissions are held, show a
			// rationale dialog first, or request directly. When disabled, every prompt is denied.
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(Html68971.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html68971.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// We already have permissions. Just approve the request.
					callback.invoke(origin, true, false);
				}
				else if (ActivityCompat.shouldShowRequestPermissionRationale(
						Html68971.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html68971.this, Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					// Stored before the dialog because the button and cancel listeners run later
					// and read these fields instead of the parameters.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// We need to show a permission justification before the permission request dialog is shown.
					final String locationRequestMessage = getString(R.string.location_permission_request);
					
					final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialogInterface, int i)
						{
							switch (i)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Positive button: show the permissions request dialog.
									ActivityCompat.requestPermissions(Html68971.this, locationPermissions, 1);
									break;
				
								case DialogInterface.BUTTON_NEGATIVE:
									// Negative button: deny the request.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
							}
						}
					};
					
					final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							// User cancelled the dialog without clicking either button. Deny the request.							
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};

					android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html68971.this)
						.setMessage(locationRequestMessage)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener);
					dialog.create().show();
				}
				else
				{
					// We need to request permissions and do not have to show rationale for doing so.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					ActivityCompat.requestPermissions(Html68971.this, locationPermissions, 1);
				}
			}
			else
			{
				// The last argument, retain false, means the WebView will ask again on the next
				// request instead of remembering the denial.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Handles only request code 1 while a callback is pending. Location is allowed only if every
	 * result is granted, and an empty result array, as from an interrupted request, counts as
	 * denied. The pending pair is then reset so a later result cannot reuse the callback.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request code 1 is the geolocation permission request.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
		{
			boolean permissionsGranted = true;
			
			if (grantResults.length > 0)
			{
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						permissionsGranted = false;
						break;
					}
				}
			}
			else
			{
				permissionsGranted = false;
			}
			
			pendingGeoCallback.invoke(pendingGeoOrigin, permissionsGranted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	int lastErrorCode = -1;
	
	/**
	 * Expands the refresh item's action view to show loading. Before the menu exists it does
	 * nothing, and onCreateOptionsMenu repeats the call if isLoading is still set.
	 */
	protected final void showLoadingState()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
	    // Back steps through the WebView's history first and leaves the activity only when there
	    // is nothing to go back to.
	    if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
	    {
	        webView.goBack();
	        return true;
	    }
	    else
	    {
	    	return super.onKeyDown(keyCode, event);
	    }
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

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the page-loading callbacks can expand and collapse this item later.
		refreshItem = menu.findItem(R.id.refresh);
		if(isLoading)
		{
			showLoadingState();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
		if(webView != null)
		{
			// currentUrl is preferred because after a connection error the WebView holds
			// about:blank, and reload() would only reload the blank page.
			if (currentUrl != null)
	    	{
	    		webView.loadUrl(currentUrl);
	    	}
			else
	    	{
	    		webView.reload();
	    	}
		}
		return true;
		
		default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	    // The WebView's own onPause is called by name through reflection, and cookie syncing stops
	    // while the activity is in the background; onResume reverses both.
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
	public final void refreshAds()
	{
		super.refreshAds();
		// After the base class refresh, a new banner is loaded into the same layout that onCreate
		// used.
		AdManager.loadAd(Html68971.this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdSize.BANNER);
	}	 

	/**
	 * Helper method to invoke specific methods on the web view using reflection.
	 * 
	 * @param methodName The name of the method on the WebView to invoke.
	 */
	private void invokeWebViewMethod(final String methodName)
	{
		if (webView != null)
		{
			try
			{
				final Method method = WebView.class.getMethod(methodName);

				try
				{
					method.invoke(webView);
				}
				catch(IllegalAccessException ex)
				{
				}
				catch(InvocationTargetException ex)
				{
				}
			}
			catch(NoSuchMethodException ex)
			{
			}
		}
	}
	
	@Override
	protected final boolean isRootActivity()
	{
		// Marks this screen as not the app's root activity, and getActivityType gives a fixed type
		// label.
		return false;
	}

	@Override
	protected final String getActivityType()
	{
		return "HTML Archive";
	}
}
