/*
 * Web view screen that loads a page chosen in onCreate: a bundled asset page named in the intent,
 * else saved state, else a URL from resources. ChromeClient answers storage-quota and geolocation
 * prompts. A geolocation request waits in pendingCallback and pendingOrigin until
 * onRequestPermissionsResult or the rationale dialog settles it. WebClient records currentUrl and
 * the loading flag that drive the refresh menu item, and shows a retry dialog when the current
 * page fails. Its handleUrl sends non-web schemes to other apps and uses lastUrl to recover when
 * about:blank is requested. The lifecycle pauses and resumes the web view and cookie syncing.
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

public class Facebook26557 extends AndromoActivity {
   /**
    * Static, so one helper is shared by every instance of this activity.
    */
   private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
   /**
    * Requested together under request code 1, the code onRequestPermissionsResult checks.
    */
   private static String[] locationPermissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
   WebView webView;
   MenuItem refreshItem;
   /**
    * Last page that started loading, other than about:blank. Refresh and the retry dialog reload
    * it.
    */
   private String currentUrl;
   int savedIndex = -1;
   private int mode = -1;
   /**
    * When true, handleUrl skips the sms branch and opens every non-local URL outside the web view,
    * after converting it with IntentFactory.toExternalUri.
    */
   private boolean externalLinksMode = false;
   /**
    * Set true in onPageStarted and false in onPageFinished. It lets onCreateOptionsMenu start the
    * refresh animation when the menu is built mid-load.
    */
   private boolean loading = false;
   /**
    * Gates both the geolocation setting in onCreate and ChromeClient's prompt handling. When
    * false, every geolocation prompt is denied.
    */
   private boolean geolocationEnabled = false;
   /**
    * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together.
    */
   private boolean zoomEnabled = true;
   /**
    * Hold the web view's geolocation request while the runtime permission request or the rationale
    * dialog is open.
    */
   private GeolocationPermissions.Callback pendingCallback = null;
   private String pendingOrigin = null;

   protected final boolean isHelperEnabled() {
      return helper.isEnabled(this, "none");
   }

   public final String[] getActivityClasses() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   protected final String getActivityTitle() {
      return this.getString(R.string.Facebook26557_activity_title);
   }

   protected final boolean isRootActivity() {
      return false;
   }

   protected final String getActivityType() {
      return "Website";
   }

   protected final void setContentLayout() {
      this.setContentView(R.layout.webview_main);
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setActivityTitle(R.string.Facebook26557_activity_title);
      // Creates the sync manager instance before onPause, onResume and onPageFinished call
      // getInstance on it.
      CookieSyncManager.createInstance(this);
      this.webView = (WebView)this.findViewById(R.id.webView1);
      this.webView.setWebChromeClient(new ChromeClient());
      if(this.geolocationEnabled) {
         this.webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new WebClient());
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      // Points web databases at the app's own data directory, built from the package name.
      this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      this.webView.getSettings().setDomStorageEnabled(true);
      // Mixed-content mode and third-party cookies are set only on Lollipop and later, where these
      // calls exist.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }

      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
      // Pinch zoom is allowed when zoomEnabled is true, but the on-screen zoom buttons stay
      // hidden.
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setSupportZoom(this.zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
      // Downloads open in any app that can view the URL with its MIME type. If none can, the URL
      // goes to ExternalLinkHelper.openUrl instead.
      this.webView.setDownloadListener(new DownloadListener() {
         public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.parse(url), mimetype);

            try {
               Facebook26557.this.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
               ExternalLinkHelper.openUrl(Facebook26557.this.webView.getContext(), url);
            }

         }
      });
      // getStringExtra can return null, which the check below handles, so the empty default only
      // covers a missing intent.
      String navigationPage = "";
      Intent intent = this.getIntent();
      if(intent != null) {
         navigationPage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.NAVIGATION_PAGE");
      }

      if(navigationPage != null && !navigationPage.equals("") && isAssetPagePath(navigationPage)) {
         String url1 = "file:///android_asset/" + "Facebook26557" + navigationPage;
         this.webView.loadUrl(url1);
      } else if(savedInstanceState != null) {
         this.webView.restoreState(savedInstanceState);
      } else {
         this.webView.loadUrl(this.getString(R.string.Facebook26557_webview_content));
      }
      // The ad loads after the page is set up; refreshAds repeats the same load.
      LinearLayout mainLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdManager.loadAd(this, mainLayout, AdConfig.AdSize.DEFAULT);
   }

   /**
    * Stores the web view's history and page state, which onCreate restores when no asset page is
    * requested.
    */
   public void onSaveInstanceState(Bundle outState) {
      this.webView.saveState(outState);
   }

   /**
    * Percent-escapes are decoded first, so "%2E%2E" counts as "..". The string is split on both
    * slash kinds and rejected if any segment is exactly "..": "a/../b" is false, "/x/y.html" is
    * true.
    */
   private static boolean isAssetPagePath(String page) {
      String decoded = Uri.decode(page);
      for(String segment : decoded.split("[/\\\\]")) {
         if(segment.equals("..")) {
            return false;
         }
      }
      return true;
   }

   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Only results for request code 1 with a pending geolocation callback are handled here; all
      // others go to the default handler.
      if(requestCode == 1 && this.pendingCallback != null && this.pendingOrigin != null) {
         boolean isGranted = true;
         // Location is granted only if every result is granted. An empty result array counts as
         // denied. The callback is invoked once with retain set to false, then both pending fields
         // are cleared.
         if(grantResults.length > 0) {
            int count = grantResults.length;
            int index = 0;

            // Stops at the first result that is not granted and denies.
            while(true) {
               if(index >= count) {
                  this.pendingCallback.invoke(this.pendingOrigin, isGranted, false);
                  this.pendingCallback = null;
                  this.pendingOrigin = null;
                  break;
               }

               int result = grantResults[index];
               if(result != PackageManager.PERMISSION_GRANTED) {
                  isGranted = false;
                  this.pendingCallback.invoke(this.pendingOrigin, isGranted, false);
                  this.pendingCallback = null;
                  this.pendingOrigin = null;
                  break;
               }

               ++index;
            }
         } else {
            isGranted = false;
            this.pendingCallback.invoke(this.pendingOrigin, isGranted, false);
            this.pendingCallback = null;
            this.pendingOrigin = null;
         }
      } else {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   /**
    * Expands the refresh item's action view as a loading indicator. It does nothing until the menu
    * has been created.
    */
   protected final void startRefreshAnimation() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      }

   }

   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean needCallSuper;
      // Back steps through the web view's history first and consumes the key. The default handling
      // runs only when there is no history left.
      if(keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
         this.webView.goBack();
         needCallSuper = true;
      } else {
         needCallSuper = super.onKeyDown(keyCode, event);
      }

      return needCallSuper;
   }

   protected void onStart() {
      super.onStart();
   }

   protected void onStop() {
      super.onStop();
   }

   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      // Keeps the refresh item so page callbacks can start and stop its animation later.
      this.refreshItem = menu.findItem(R.id.refresh);
      if(this.loading) {
         this.startRefreshAnimation();
      }

      return super.onCreateOptionsMenu(menu);
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      boolean needCallSuper;
      // Refresh reloads currentUrl when known, so a page blanked after an error comes back, and
      // plain reload otherwise.
      if(id != R.id.refresh) {
         needCallSuper = super.onOptionsItemSelected(item);
      } else {
         if(this.webView != null) {
            if(this.currentUrl != null) {
               this.webView.loadUrl(this.currentUrl);
            } else {
               this.webView.reload();
            }
         }

         needCallSuper = true;
      }

      return needCallSuper;
   }

   protected void onPause() {
      super.onPause();
      // Calls are made by name through reflection, and cookie syncing stops here until onResume
      // restarts it.
      this.invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
   }

   protected void onDestroy() {
      super.onDestroy();
   }

   protected void onResume() {
      super.onResume();
      this.invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();

   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   public final void refreshAds() {
      super.refreshAds();
      LinearLayout mainLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdManager.loadAd(this, mainLayout, AdConfig.AdSize.DEFAULT);
   }

   /**
    * Looks up a public no-argument WebView method by name and invokes it. Lookup, access and
    * invocation exceptions are all swallowed, so a missing method leaves the web view untouched.
    */
   private void invokeWebViewMethod(String methodName) {
      if(this.webView != null) {
         try {
            Method method = WebView.class.getMethod(methodName, new Class[0]);
            method.invoke(this.webView, new Object[0]);
         } catch (IllegalAccessException | NoSuchMethodException ex) {
            ;
         } catch (InvocationTargetException ex) {
            return;
         }

      }
   }

   private final class ChromeClient extends WebChromeClient {
      private ChromeClient() {
      }

      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants twice the estimated size: an estimate of 5 MB yields a 10 MB quota.
         quotaUpdater.updateQuota(2L * estimatedSize);
      }

      public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         // With both location permissions already granted, the origin is allowed at once without
         // being retained. Otherwise the request is parked and permissions are requested, first
         // through a rationale dialog if the system asks for one.
         if(Facebook26557.this.geolocationEnabled) {
            if(ContextCompat.checkSelfPermission(Facebook26557.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Facebook26557.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
               callback.invoke(origin, true, false);
            } else {
               Facebook26557.this.pendingCallback = callback;
               Facebook26557.this.pendingOrigin = origin;
               // The rationale dialog appears when either permission needs a rationale; otherwise
               // permissions are requested directly.
               if(!ActivityCompat.shouldShowRequestPermissionRationale(Facebook26557.this, android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Facebook26557.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                  ActivityCompat.requestPermissions(Facebook26557.this, Facebook26557.locationPermissions, 1);
               } else {
                  String message = Facebook26557.this.getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                     public final void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                           // Cancel, or dismissing the dialog, denies the parked origin. OK defers
                           // the answer to onRequestPermissionsResult.
                           Facebook26557.this.pendingCallback.invoke(Facebook26557.this.pendingOrigin, false, false);
                           break;
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Facebook26557.this, Facebook26557.locationPermissions, 1);
                           break;
                     }

                  }
                  };
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                     public final void onCancel(DialogInterface dialog) {
                        Facebook26557.this.pendingCallback.invoke(Facebook26557.this.pendingOrigin, false, false);
                     }
                  };
                  (new android.support.v7.app.AlertDialog.Builder(Facebook26557.this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
               }
            }
         } else {
            callback.invoke(origin, false, false);
         }

      }
   }

   private final class WebClient extends WebViewClient {
      /**
       * URL most recently handled or let through by handleUrl, starting empty; the about:blank
       * branch reloads or re-handles it.
       */
      String lastUrl = "";

      private void showConnectionError(final WebView webView, String failingUrl) {
         // Only a failure of currentUrl shows the dialog, so failed sub-resources with other URLs
         // are ignored. The page is blanked first, and Retry reloads currentUrl.
         if(Facebook26557.this.currentUrl != null && Facebook26557.this.currentUrl.equals(failingUrl)) {
            webView.loadUrl("about:blank");
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook26557.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
               public final void onClick(DialogInterface dialog, int which) {
                  if(Facebook26557.this.currentUrl != null) {
                     webView.loadUrl(Facebook26557.this.currentUrl);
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

      public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
         // about:blank is not recorded, so after an error blanks the page, currentUrl still names
         // the real page to retry.
         if(!url.equals("about:blank")) {
            Facebook26557.this.currentUrl = url;
         }

         Facebook26557.this.loading = true;
         Facebook26557.this.startRefreshAnimation();
      }

      public final void onLoadResource(WebView view, String url) {
      }

      public final void onPageFinished(WebView webView, String url) {
         Facebook26557.this.loading = false;
         if(Facebook26557.this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(Facebook26557.this.refreshItem);
         }

         // Flushes cookies on every finished page. When the blank page finishes, its back/forward
         // list is cleared.
         CookieSyncManager.getInstance().sync();
         if(url.equals("about:blank")) {
            webView.clearHistory();
         }

      }

      public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
         this.showConnectionError(webView, failingUrl);
      }

      @TargetApi(Build.VERSION_CODES.N)
      public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
         int errorCode = error.getErrorCode();
         this.showConnectionError(webView, request.getUrl().toString());
      }


      public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         boolean handled;
         // A null or empty URL is recorded and returns true, so the web view does not load it.
         if(url != null && !url.equals("")) {
            handled = this.handleUrl(view, Uri.parse(url));
         } else {
            this.lastUrl = url;
            handled = true;
         }

         return handled;
      }

      @TargetApi(Build.VERSION_CODES.N)
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         return this.handleUrl(view, request.getUrl());
      }

      /**
       * Records the URI as lastUrl before launching. Any launch failure shows errorMessage when it
       * is non-zero and returns false.
       */
      private boolean launchExternalIntent(String action, Uri uri, int errorMessage) {
         this.lastUrl = uri.toString();

         boolean handled;
         try {
            Intent intent = new Intent(action, uri);
            Facebook26557.this.startActivity(intent);
            handled = true;
         } catch (Exception ex) {
            if(errorMessage != 0) {
               Toast.makeText(Facebook26557.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }

            handled = false;
         }

         return handled;
      }

      /**
       * Builds the intent through ExternalLinkHelper.createIntent. On failure it shows the generic
       * "no app found" toast and returns false.
       */
      private boolean launchIntentForUri(Uri uri, String scheme) {
         this.lastUrl = uri.toString();

         boolean handled;
         try {
            Intent intent = ExternalLinkHelper.createIntent(uri, scheme);
            Facebook26557.this.startActivity(intent);
            handled = true;
         } catch (Exception ex) {
            Toast.makeText(Facebook26557.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            handled = false;
         }

         return handled;
      }

      /**
       * Returns true when the web view must not load the URI itself, false to let it load. Branch
       * order matters: app links, tel, sms/smsto (outside external-links mode), mailto, geo,
       * market and vnd.youtube are tried before external-links mode. The launch helpers' results
       * are ignored, so those branches report handled even when launching fails.
       */
      private boolean handleUrl(WebView view, Uri uri) {
         String scheme = uri.getScheme();
         String url = uri.toString();
         Uri newUri = null;
         boolean handled;
         String externalUrl = null;
         if(UrlUtils.isAppLink(uri)) {
            if(!ExternalLinkHelper.openAppLink(Facebook26557.this, uri)) {
               Toast.makeText(Facebook26557.this.getApplicationContext(), Facebook26557.this.getString(R.string.failed_to_open_url, new Object[]{UrlUtils.getDisplayUrl(uri)}), Toast.LENGTH_SHORT).show();
            }

            this.lastUrl = uri.toString();
            handled = true;
         } else if("tel".equals(scheme)) {
            // tel links are converted to a dial URI before IntentFactory builds the launch URI.
            Uri pickedUp = UrlUtils.toDialUri(uri);
            newUri = IntentFactory.buildUri(pickedUp, 5432);
            this.launchExternalIntent("android.intent.action.DIAL", newUri, R.string.dialer_not_available);
            handled = true;
         } else if(!Facebook26557.this.externalLinksMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            newUri = IntentFactory.buildUri(uri, 5432);
            this.launchIntentForUri(newUri, scheme);
            handled = true;
         } else if("mailto".equals(scheme)) {
            newUri = IntentFactory.buildUri(uri, 5418);
            this.launchExternalIntent("android.intent.action.VIEW", newUri, R.string.no_email_clients_configured);
            handled = true;
         } else if("geo".equals(scheme)) {
            newUri = IntentFactory.buildUri(uri, 5418);
            this.launchExternalIntent("android.intent.action.VIEW", newUri, R.string.no_app_found_to_open_map_location);
            handled = true;
         } else if("market".equals(scheme)) {
            newUri = IntentFactory.buildUri(uri, 5432);
            this.launchExternalIntent("android.intent.action.VIEW", newUri, R.string.no_app_found_to_open_market_link);
            handled = true;
         } else if("vnd.youtube".equals(scheme)) {
            newUri = IntentFactory.buildUri(uri, 5383);
            this.launchExternalIntent("android.intent.action.VIEW", newUri, R.string.no_app_found_to_open_url);
            handled = true;
         } else if(Facebook26557.this.externalLinksMode) {
            // Local URIs stay in the web view. Others are converted and opened outside it, and a
            // missing app only shows a toast.
            if(UrlUtils.isLocalUri(uri)) {
               this.lastUrl = url;
               handled = false;
            } else {
               try {
                  newUri = IntentFactory.toExternalUri(uri);
                  externalUrl = newUri.toString();
                  try {
                     ExternalLinkHelper.openUrl(view.getContext(), externalUrl);
                  } catch (ActivityNotFoundException ex) {
                     Toast.makeText(Facebook26557.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                  }
                  this.lastUrl = externalUrl;
               } catch (Exception ex) {
                  // The failure toast shows the original URI if it is local, the converted one if
                  // conversion succeeded, and the original otherwise. lastUrl is set to match.
                  if(UrlUtils.isLocalUri(uri)) {
                     Toast.makeText(Facebook26557.this.getApplicationContext(), Facebook26557.this.getString(R.string.failed_to_open_url, new Object[]{UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))}), Toast.LENGTH_SHORT).show();
                     this.lastUrl = url;
                  } else if(newUri != null) {
                     Toast.makeText(Facebook26557.this.getApplicationContext(), Facebook26557.this.getString(R.string.failed_to_open_url, new Object[]{UrlUtils.getDisplayUrl(newUri)}), Toast.LENGTH_SHORT).show();
                     this.lastUrl = externalUrl;
                  } else {
                     Toast.makeText(Facebook26557.this.getApplicationContext(), Facebook26557.this.getString(R.string.failed_to_open_url, new Object[]{UrlUtils.getDisplayUrl(uri)}), Toast.LENGTH_SHORT).show();
                     this.lastUrl = url;
                  }
               }

               handled = true;
            }
         } else if("file:///android_asset/webkit/".equals(url)) {
            handled = false;
         } else if("about:blank".equalsIgnoreCase(url)) {
            Uri andromoPrefix = Uri.parse(this.lastUrl);
            boolean knownScheme;
            if(andromoPrefix != null) {
               String lastScheme = andromoPrefix.getScheme();
               knownScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
            } else {
               knownScheme = false;
            }

            if(knownScheme) {
               this.handleUrl(view, andromoPrefix);
            } else {
               view.loadUrl(this.lastUrl);
            }

            handled = true;
         } else {
            // Ordinary URLs are recorded and loaded by the web view itself.
            this.lastUrl = url;
            handled = false;
         }

         return handled;
      }
   }
}
