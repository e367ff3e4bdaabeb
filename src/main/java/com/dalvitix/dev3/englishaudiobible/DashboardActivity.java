/*
 * Base screen for dashboard activities: each subclass decides whether the action bar's home icon
 * is hidden and whether a content ad is shown. When the action bar is kept, onCreate finds this
 * screen's position in getActivityClasses and caches it in activityIndex. The options menu adds a
 * share item that starts a share intent; other items go to TrackLabels first and then to the
 * default handler.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
   /**
    * Stays -1 until onCreate resolves it, and remains -1 when no entry matches this class.
    */
   int activityIndex = -1;
   private ImageView backgroundImage;

   protected abstract boolean shouldHideActionBar();

   protected abstract boolean hasContentAd();

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      boolean hideActionBar = this.shouldHideActionBar();
      if(hideActionBar) {
         ActionBar actionBar = this.getSupportActionBar();
         if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
         }
      } else {
         // Only looked up while still -1, so a value already set before onCreate is kept.
         if(this.activityIndex == -1) {
            String[] allActivities2 = this.getActivityClasses();
            String thisActivityName = this.getClass().getName();
            String packagePrefix = this.getPackageName() + ".";
            int foundIndex = -1;
            int i = 0;
            // Entries are names relative to the package: for package "a.b", the entry "Home"
            // matches the class "a.b.Home". The first match wins.
            for(int len = allActivities2.length; i < len; ++i) {
               String someActivityName = allActivities2[i];
               if(thisActivityName.equals(packagePrefix + someActivityName)) {
                  foundIndex = i;
                  break;
               }
            }

            this.activityIndex = foundIndex;
         }

      }
      if(hasContentAd()) {
         // The layout must hold a LinearLayout with id contentAdLayout, or the cast fails.
         LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
         AdManager.showAd(this, mainLayout);
      }

      AdManager.update();

   }

   protected void onDestroy() {
      super.onDestroy();
      // Clears both drawables and drops the view reference so its images are not held after
      // destruction.
      if(this.backgroundImage != null) {
         this.backgroundImage.setImageDrawable(null);
         this.backgroundImage.setBackgroundDrawable(null);
         this.backgroundImage = null;
      }

   }

   protected void onStart() {
      super.onStart();
   }

   protected void onStop() {
      super.onStop();
   }

   protected void onPause() {
      super.onPause();
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   protected void onResume() {
      super.onResume();

   }

   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      if(menuInflater != null) {
         menuInflater.inflate(R.menu.dashboard_options_menu, menu);
      }
      MenuItem shareItem = menu.add(0, R.id.share, 0,
              R.string.options_menu_share);
      if (shareItem != null) {
         shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (shareItem != null) {
         shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
      return super.onCreateOptionsMenu(menu);
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      boolean handled;
      // Short-circuit evaluation means the default handler runs only when TrackLabels does not
      // handle the item.
      if(id != R.id.share) {
         handled = TrackLabels.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
      } else {
         Intent share = ExternalLinkHelper.createShareIntent(this);
         this.startActivity(share);
         handled = true;
      }

      return handled;
   }
}
