/*
 * Shows one podcast's playlist in a RecyclerView and drives playback, downloads, sharing,
 * track-info dialogs and ringtone actions for its tracks. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers, and onStop saves state, unbinds
 * those services and unregisters the receivers. The playlist is either built at once from resource
 * arrays or, when it is expandable, loaded or expanded by the Podcast18301_PlaylistManager
 * service. That service's broadcasts return the result through a static current-playlist slot to
 * PlaylistManagerReceiver, applyLoadedPlaylist and refreshPlaylistView. CacheRefreshTask
 * reconciles cache entries with files on disk and with the player's state off the UI thread, and
 * the list adapter is redrawn whenever a service reports a change. Pending permission requests,
 * track-info loads and dialog contents live in fields that onSaveInstanceState and onCreate carry
 * across recreation.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast18301 extends AndromoActivity
        implements View.OnClickListener,
            ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback,
            PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    
    /**
     * Background pass over every playlist item that brings the cache service's entries in line
     * with the files on disk and with the player's live state. doInBackground reads the activity's
     * fields from a worker thread and returns true when it wrote at least one entry. onPostExecute
     * then redraws the list once. onStop cancels the task, and both loops check isCancelled before
     * each item so a cancelled pass stops early.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        
        @Override
        protected Boolean doInBackground(Void... params) {
            // Collects changes across all items so the adapter is redrawn once at the end rather
            // than once per item. It stays false when the playlist or cache service is missing.
            boolean didChange = false;
            
            Podcast18301 activity = Podcast18301.this;
            // Copies the service reference into a local, so that onStop setting the field to null
            // during the pass does not affect the calls made in this loop.
            AudioCacheService cache = activity.cacheService;
            if(activity.playlist != null && cache != null) {
                // With caching turned off in settings, keepFiles is false, so every file check
                // below leaves fileExists false and each persistent entry gets demoted.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                // When auto-download is on, items still sitting in the download queue have their
                // download re-issued further down.
                boolean refreshQueued = CacheSettings.isAutoDownloadEnabled();
                // Two loops follow. With the player bound, the first loop also resets stale
                // playing marks and writes the live state of the current track. Without the
                // player, the second loop runs only the file checks.
                if(activity.audioService != null) {
                    boolean playlistIsPlaying = 
                        activity.playlist.isSameAs(activity.audioService.getPlaylist()); 
                    // The current item comes from the player only when this playlist is the one
                    // the player holds. Otherwise this list's items are compared against
                    // AudioItem.empty().
                    AudioItem currentItem = (playlistIsPlaying) 
                        ? activity.audioService.getCurrentItem() 
                        : AudioItem.empty();
                    int n = activity.playlist.size();
                    for(int i = 0; i < n && !this.isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) { 
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if(cache.hasEntry(uri)) {
                                // Check for persistent files that no longer exist and 
                                // update the cache item
                                CacheItem ci = cache.getItem(uri);
                                // A persistent entry counts as present only when caching is on, it
                                // has a non-empty file name and the file at the cache path exists.
                                // For example, a cached entry whose file was deleted outside the
                                // app gets setInCache(uri, false).
                                if(ci.cached) {
                                    boolean fileExists = false;
                                    if(keepFiles && cache != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        String fullPath = cache.getPath(uri);
                                        File f = new File(fullPath);
                                        if(f.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        // File was not found
                                        cache.setInCache(uri, false);
                                        didChange = true;
                                    }
                                } else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry whose download has finished but that is not yet
                                    // persistent is promoted to a cached item when its file
                                    // exists. Otherwise it goes back to NONE so it can be
                                    // downloaded again. didChange is set in both cases.
                                    boolean fileExists = false;
                                    if(keepFiles && cache != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        String fullPath = cache.getPath(uri);
                                        File f = new File(fullPath);
                                        if(f.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) { 
                                        // Keep the downloaded file as a persistent item
                                        cache.setInCache(uri, true);
                                    } else {
                                        cache.setState(uri, 
                                            CacheItem.CacheState.NONE);
                                    }
                                    didChange = true;
                                }
                                // The state is read from the CacheItem that was fetched before the
                                // updates above. It decides between re-queuing a download and
                                // clearing a leftover playing mark.
                                CacheItem.CacheState state = ci.state;
                                // Only downloadable items that are not live streams are
                                // re-requested. The false argument is the same one the plain
                                // Download menu action passes.
                                if(refreshQueued && state == CacheItem.CacheState.QUEUED) {
                                    // Refresh the item in the download queue
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cache.download(audioItem.uri, false);
                                    }
                                } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // player's current track of this playlist is stale, for
                                    // instance left from an earlier session, so it is reset to
                                    // STOPPED.
                                    if(!playlistIsPlaying || !isCurrentItem) {
                                        // Reset anything marked as playing or streaming
                                        cache.setState(uri, CacheItem.CacheState.STOPPED);
                                        didChange = true;
                                    }
                                }
                            }
                            // The current track's entry is then overwritten from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. When the
                            // player is stopped, nothing is written here. This runs even if the
                            // item had no cache entry before.
                            if(playlistIsPlaying) {
                                if(isCurrentItem) {
                                    if(activity.audioService.isPlaying()) {
                                        if(activity.audioService.isStreaming()) {
                                            cache.setState(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            cache.setState(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        didChange = true;
                                    } else if(activity.audioService.isPaused()) {
                                        cache.setState(uri, CacheItem.CacheState.PAUSED);
                                        didChange = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The player is not bound, so only the persistent-file and downloaded-file
                    // checks run, using the same rules as the loop above.
                    int n = activity.playlist.size();
                    for(int i = 0; i < n && !this.isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(cache.hasEntry(uri)) {
                                // Check for persistent files that no longer exist and 
                                // update the cache item
                                CacheItem ci = cache.getItem(uri);
                                if(ci.cached) {
                                    boolean fileExists = false;
                                    if(keepFiles && cache != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        String fullPath = cache.getPath(uri);
                                        File f = new File(fullPath);
                                        if(f.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        // File was not found
                                        cache.setInCache(uri, false);
                                        didChange = true;
                                    }
                                } else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if(keepFiles && cache != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        String fullPath = cache.getPath(uri);
                                        File f = new File(fullPath);
                                        if(f.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) { 
                                        // Keep the downloaded file as a persistent item
                                        cache.setInCache(uri, true);
                                    } else {
                                        cache.setState(uri, 
                                            CacheItem.CacheState.NONE);
                                    }
                                    didChange = true;
                                }
                            }
                        }
                    }
                }
            } else { // Playlist or Cache Service weren't loaded
                if(activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            
            // Returns false when nothing changed or when the playlist or cache service was
            // unavailable.
            return didChange;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread. notifyDataSetChanged redraws every row, since the pass may
            // have changed entries anywhere in the list.
            if(!this.isCancelled()) {
                boolean didChange = result;
                if(didChange) {
                    if(Podcast18301.this.recycler != null) {
                        RecyclerView.Adapter adapter = Podcast18301.this.recycler.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute for a cancelled task, so a cancelled
         * refresh never touches the adapter.
         */
        @Override
        protected void onCancelled() {
            // Do nothing
        }
    }

    /**
     * One helper instance is shared by every instance of this activity, because the field is
     * static.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    
    @Override
    protected final boolean isHelperEnabled() {
        // Delegates to the shared helper and passes the fixed argument "none".
        return Podcast18301.activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() { 
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the activity title.
     */
    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Podcast18301_activity_title);
    }
    
    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because onStart registers all four receivers through this manager, and
        // onStart runs after onCreate.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Podcast18301_activity_title);
        
        // The recycler and its layout manager are kept in fields. refreshPlaylistView scrolls
        // through the layout manager, and savePlaylistPosition reads the first visible row from
        // it.
        this.recycler = (RecyclerView) this.findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);

        // Restore saved state, if necessary
        boolean hadSavedState = false;
        // savedState mirrors savedInstanceState. Every key read below must match the key that
        // onSaveInstanceState writes.
        Bundle savedState = null;
        if(savedInstanceState != null) {
            savedState = savedInstanceState;
        }
        if(savedState != null) {
            // hadSavedState becomes true when the track-info dialog was open or a track-info load
            // was pending. That later forces a zero cache age for the playlist load.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hadSavedState = this.showingTrackInfo;
            // The key spelling "LastBad7Html" must match the one used in onSaveInstanceState.
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.pendingItem = savedState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                hadSavedState = true;
            }
            this.trackTitle = savedState.getString("TrackInfoTitle");
            this.trackAlbum = savedState.getString("TrackInfoAlbum");
            this.trackArtist = savedState.getString("TrackInfoArtist");
            this.trackYear = savedState.getString("TrackInfoYear");
            this.trackShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            // A restored status message is written back into the now-playing title area at once,
            // as well as being stored again in statusText.
            if(this.statusText != null) {
                this.showStatusMessage(this.statusText);
            }
            // These three flags drive the refresh action. They decide whether the menu keeps the
            // refresh item, whether its progress should start once the menu exists, and whether
            // the playlist is reloaded on restart.
            this.startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // Read the auto-play track from the intent
        Intent intent = this.getIntent();
        if(intent != null) {
            // A missing extra gives -1, which means no auto-play. A value of 0 or more is played
            // once the player service and the playlist are both ready, in refreshPlaylistView or
            // in playerConnection.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        this.autoPlayPending = false;
        // When the manager is not already busy, this chooses between asking it for the playlist
        // (expandable case) and building the playlist here. When the manager is busy, the activity
        // waits for its broadcasts.
        if(! Podcast18301_PlaylistManager.isLoadingOrExpanding(this)) {
            // No playlist is available yet, check whether it needs to be expanded
            this.playlistExpandable = Playlist.isExpandable(this, 
                R.array.Podcast18301_track_types, 
                R.array.Podcast18301_track_files);
            if(this.playlistExpandable) {
                // The playlist is expandable
                this.needRefreshAction = true;
                
                // Force the playlist to be loaded
                long cacheTtl = (this.showingTrackInfo || hadSavedState) 
                    ? 0 
                    : 24l * 60l * 60l * 1000l;   // Enable caching of 24 hours
                // Worked values: on a fresh launch the age limit is 24 × 60 × 60 × 1000 =
                // 86,400,000 ms. After recreation with track info showing or loading, it is 0. The
                // value travels to the manager as MAX_AGE_MILLISECS.
                this.requestPlaylistLoad(cacheTtl);
            } else {
                // The resource-built playlist uses manual load mode and repeat off. Its storagePath
                // matches the one in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same playlist id as expandPlaylist, so the playlist built here and one
                // built by expansion carry the same id.
                expander.id = "Podcast18301/podcast_playlist_254216_214224_18301";
                // The four resource arrays are the same ones expandPlaylist sends to the manager,
                // so both paths take their tracks from the same data.
                Playlist.PlaylistExpander expanderWithRes = expander.addTracks(this,
                        R.array.Podcast18301_track_files, 
                        R.array.Podcast18301_track_titles, 
                        R.array.Podcast18301_track_descriptions, 
                        R.array.Podcast18301_track_types); 
                
                expanderWithRes.loadMode = Playlist.LoadMode.MANUAL;
                expanderWithRes.shuffleMode = this.currentShuffleMode();
                expanderWithRes.repeatMode = Playlist.RepeatMode.OFF;
                expanderWithRes.activityClassName = "com.dalvitix.dev3.englishaudiobible.Podcast18301_Episode";
                // The playlist is ready right away on this path. refreshPlaylistView installs it
                // in the adapter and may start auto-play if the player is already bound.
                this.playlist = expanderWithRes.build(); 
                
                this.refreshPlaylistView();
            }
        } else { // The playlist manager already holds a playlist
            // Only a fresh start recomputes whether the playlist is expandable. After recreation,
            // the flags restored from the bundle are kept.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Podcast18301_track_types, 
                    R.array.Podcast18301_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // If expansion is still running, the refresh progress is shown now or, while the menu
            // does not exist yet, deferred through startProgressWhenReady.
            if(Podcast18301_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        
        // While this screen is in front, the hardware volume keys control the music stream rather
        // than the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this,
            (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display can be null, in which case rotation keeps its initial -1.
        if (display != null) {
            this.rotation = display.getRotation();
        }
    }
    
    /**
     * Worked value: "Podcast" lower-cased plus "_event" gives "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the current player type
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the player service
        if(! this.playerBound && ! this.playerBinding) {
            // playerBinding is set before bindService. A second onStart before the connection
            // arrives therefore does not bind twice, and playerConnection sets playerBound once
            // connected.
            this.playerBinding = true;
            // Bind to the service
            Intent intent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.audio.action.START", 
                null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if(! this.cacheBound && ! this.cacheStarted) { 
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it, until it is stopped. BIND_IMPORTANT raises its priority while bound.
            this.cacheStarted = true;
            Intent intent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", 
                null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);

            //  Bind to the Service
            this.bindService(intent, this.cacheConnection, 
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(this.cacheBound) {
            // When the cache service is already bound, the same two cache files are selected and
            // merged again, in the same order cacheConnection uses.
            if(this.cacheService != null) {
                this.cacheService.selectCache("audio_cache.dat");
                this.cacheService.loadForMerge("Podcast18301_cache.dat");
            }
        }

        // Register the cache service receiver
        if(this.cacheReceiver == null) {
            // The null check makes a repeated onStart harmless. onStop unregisters and nulls each
            // receiver, so every start registers exactly one of each.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR");
            // A filter that lists a category still matches intents that carry no category, so
            // broadcasts sent without one are received.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if(this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        // Register the audio broadcast receiver
        if(this.audioReceiver == null) {
            // Receives the player's broadcasts. AudioServiceReceiver drops them unless the player
            // holds this playlist.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        // Register the set-ringtone receiver
        if(this.ringtoneReceiver == null) {
            // Receives the ringtone service's result broadcasts. SetRingtoneReceiver is the
            // handler.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Register the playlist-manager receiver
        if(this.playlistReceiver == null) {
            // Receives this screen's playlist manager broadcasts. They are handled by
            // PlaylistManagerReceiver, which installs loaded or expanded playlists and starts an
            // expansion when loading fails.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Podcast18301.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18301.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Podcast18301.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Work happens on restart only for expandable playlists. An EXPANDED status triggers a new
        // expansion, SAVED triggers a load with a one-day age limit, and any other status does
        // nothing.
        if(this.playlistExpandable) {
            AdManager.refresh();
  
            PlaylistStatus status = Podcast18301_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED || status == PlaylistStatus.SAVED) {
                if(status == PlaylistStatus.EXPANDED) {
                    this.expandPlaylist();
                } else {
                    // Force the playlist to be loaded
                    long cacheTtl = 24l * 60l * 60l * 1000l;   // Enable caching of 24 hours
                    this.requestPlaylistLoad(cacheTtl);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();        
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Storing the list position, playback state and current track here means they are saved on
        // every pause, not only when the activity stops.
        this.savePlaylistPosition();

        this.configChanging = false;
    }
    
    @Override
    public final void refreshAds() {
        super.refreshAds();
        
        AdManager.loadAd(this,
            (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding. expandPlaylist
        // asks the manager to save after expanding anyway.
        if(this.playlistExpandable && ! Podcast18301_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }

        // The refresh task is cancelled first, because it reads cacheService and audioService,
        // which are released below.
        if(this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        
        // The unbind also runs when a bind is still pending (playerBinding), so a connection
        // requested but not yet delivered is released too.
        if(this.playerBound || this.playerBinding) {
            unbindService(this.playerConnection);
            this.playerBound = false;
            this.playerBinding = false;
        }

        // Release the cache service
        AudioCacheService.requestSave(this, this.cacheService);

        // requestSave above is handed the cache service before this block sets the field to null,
        // so the save request always sees the bound instance.
        if(this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheStarted = false;
            this.cacheService = null;
        }

        if(this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if(this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Clear out UI and other cached objects
        this.trackTitleView = null;
        // These views are looked up lazily again after a restart by showStatusMessage,
        // progressUpdater and the receivers.
        this.progressBar = null;
        
        // Clear any status-bar progress indicator
        this.hideRefreshProgress();
    }

    @Override 
    protected void onDestroy() {
        // The running track-info task is cancelled and the pending item dropped, so no load
        // continues for a destroyed screen.
        if(this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override 
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // the flag.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override 
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when one exists. onCreate reads it with getParcelable,
        // which gives null when the key is absent.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while the dialog is showing.
        // Otherwise the key is left out and onCreate falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    
    @Override 
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Asks the playlist manager to expand the playlist in the background and save it afterwards.
     */
    private void expandPlaylist() {
        // The intent carries only resource IDs and the file name; the playlist settings travel
        // through Podcast18301_PlaylistManager.setCurrentPlaylist, which is called before the service
        // starts. The file name "Podcast18301_playlist.json" is also used by requestPlaylistLoad,
        // savePlaylistToFile and buildPlayIntent, so a change here must be made in all of them.
        Intent intent = new Intent(
            "com.dalvitix.dev3.englishaudiobible.Podcast18301.PlaylistManager.action.EXPAND", null, 
            this.getApplicationContext(), Podcast18301_PlaylistManager.class);
        
        // Settings here match the resource-built playlist in onCreate. The built playlist is
        // published through setCurrentPlaylist before startService, because the intent carries
        // only resource ids and the file name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast18301/podcast_playlist_254216_214224_18301";
        expander.loadMode = Playlist.LoadMode.MANUAL;
        expander.shuffleMode = this.currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.dalvitix.dev3.englishaudiobible.Podcast18301_Episode";
       
        // Build the expander
        Playlist expanderWithRes = expander.build(); 
       
        Podcast18301_PlaylistManager.setCurrentPlaylist(expanderWithRes);
        
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 
            R.array.Podcast18301_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast18301_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast18301_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            R.array.Podcast18301_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", 
            "Podcast18301_playlist.json");
        // With this flag the manager saves the expanded playlist to the file, which is why onStop
        // skips its own save while expansion runs.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The progress indicator stays visible until PlaylistManagerReceiver gets
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status and hides it.
        this.showRefreshProgress();
    }
    
    /**
     * Rebuilds the playlist view, based on a new playlist being loaded and/or updated
     */
    private void refreshPlaylistView() {
        // Nothing happens before the recycler is found in onCreate. The first call creates the
        // adapter, which gets this activity as context and as the listener for its callbacks.
        // Later calls swap the new playlist into the existing adapter.
        if(this.recycler == null) return;

        if(this.recycler.getAdapter() == null) {
            this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, 
                R.layout.podcast_list_row_podcast18301));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restore saved position, if necessary
        SharedPreferences sharedPrefs = this.getPreferences(Context.MODE_PRIVATE);
        // getPreferences is a private file for this activity alone. "listIndex" is written by
        // savePlaylistPosition, and the default 0 scrolls to the top.
        if(sharedPrefs != null) {
            int savedIndex = sharedPrefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedIndex);
            }
        }

        // Auto-play the current track, as necessary
        if(this.playlist != null && this.audioService != null) {
            // An explicit auto-play index takes priority over autoPlayPending. Playback starts
            // only if the service is stopped, or is paused on another playlist. Both flags are
            // cleared after one attempt, whether or not playback started. If the service isn't
            // bound yet, both stay set and playerConnection plays them instead.
            if(this.autoPlayTrack >= 0) {
                // Worked case: with autoPlayTrack 3 and the player paused on another playlist,
                // track 3 starts. With the player already playing something, nothing starts, but
                // autoPlayTrack is still reset to -1.
                boolean playlistIsPlaying = 
                    (this.playlist.isSameAs(this.audioService.getPlaylist()));
                if(this.audioService.isStopped() || 
                    (this.audioService.isPaused() && ! playlistIsPlaying)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if(this.autoPlayPending) {
                boolean playlistIsPlaying = 
                    this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || 
                    (this.audioService.isPaused() && ! playlistIsPlaying)) {
                    this.playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }
    
    @Override
    public final void onTrackClicked(int index) {
        // Negative indexes are ignored. The episode screen gets only the index in its intent and
        // reads the playlist through setCurrentPlaylist, which must therefore be called before the
        // activity starts.
        if(index < 0) return;

        Intent intent = new Intent(this, Podcast18301_Episode.class);
        // CLEAR_TOP reuses an existing episode screen on the back stack instead of stacking
        // another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        
        Podcast18301_PlaylistManager.setCurrentPlaylist(this.playlist);
        
        // Starting the episode screen is passed to AdManager.showInterstitial as an action object
        // rather than being called directly.
        AdManager.showInterstitial(this, new StartActivityAction(this, intent));
    }
    
    /**
     * PlaylistManagerReceiver uses this, so every loaded or expanded playlist starts with repeat
     * off, whatever REPEAT_MODE holds in preferences.
     */
    static Playlist.RepeatMode REPEAT_OFF() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Returns the intent to start the selected track.
     * @param context The current execution context
     * @param playlist The current playlist, positioned at the index of the current track
     * @param index The index of the audio item to be played
     * @param title The title of the track
     * @param notificationId The request code of the returned pending intent
     * @return A pending intent that will play the selected track
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int index, String title,
        int notificationId) 
    {
        // Both pending intents are created without FLAG_UPDATE_CURRENT. A PendingIntent whose intent and request
        // code match an existing one therefore comes back carrying the old extras. Callers must
        // pass a fresh notificationId, as onContextItemSelected does with RequestCodes.next(), or
        // an earlier track index and title would be replayed.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, 
            context, AudioService.class);
        // The index refers to the playlist whose id is added below, so a stale index would select
        // another track after the playlist changes.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
        // Player type 2 is the same value sent in onStart and onClick and assigned to playerType
        // throughout; keep them together.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
        if(playlist != null) {
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
        }
        String prefix = Podcast18301_PlaylistManager.getActionPrefix();
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        if(title != null && (! title.isEmpty())) {
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
        }
        
        // The resume intent asks the playlist manager to load the same file that
        // requestPlaylistLoad and savePlaylistToFile use, so the service can rebuild this playlist
        // from disk.
        Intent resumeIntent = Podcast18301_PlaylistManager.createLoadIntent(context, 
            "Podcast18301_playlist.json");
        // This inner pending intent takes its own request code from RequestCodes.next(), so it
        // does not share a request code with the play intent returned below.
        PendingIntent pendingResumeIntent = PendingIntent.getService(context, 
            RequestCodes.next(), resumeIntent, PendingIntent.FLAG_IMMUTABLE);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", pendingResumeIntent); 
        
        // FLAG_IMMUTABLE stops the holder from filling in or changing the extras when it sends the
        // intent.
        return PendingIntent.getService(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Ensures that the activity has permission to write to external storage
     * @param permissionType The type of ringtone to set (ALARM, RINGTONE, NOTIFICATION, etc)
     * @param trackIndex The index of the track to be used as the media file
     */
    private void ensureStoragePermission(int permissionType, int trackIndex) {
        // The pending type and index are stored first because the dialog listeners,
        // onRequestPermissionsResult and onActivityResult finish the request later from these
        // fields.
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        
        // Check whether we have permission to write to external storage
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We need to request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // We prompt the user with an explanation
                String message = this.getString(R.string.file_save_permission_request);
                // The rationale dialog is shown only when the system says an explanation is due.
                // Otherwise the permission is requested directly, with the ringtone type as the
                // request code.
                this.showPermissionRationale(message, 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                // The request code is the pending type, so
                                // onRequestPermissionsResult can tell which sound to set. For
                                // example, type 2 returns as code 2 and sets TYPE_NOTIFICATION.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // User agreed to permission request
                                    ActivityCompat.requestPermissions(Podcast18301.this, 
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                        Podcast18301.this.pendingPermissionType);
                                    break;
                                // Declining or cancelling clears both pending fields, so a later
                                // permission result cannot act on an old track.
                                case DialogInterface.BUTTON_NEGATIVE: 
                                    // User refused permission
                                    Podcast18301.this.pendingPermissionType = -1;
                                    Podcast18301.this.pendingTrackIndex = -1;
                                    break;
                                default: // Assume the user cancelled the dialog
                                    // Reset the pending operation
                                    Podcast18301.this.pendingPermissionType = -1;
                                    Podcast18301.this.pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, 
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Reset the pending operation
                            Podcast18301.this.pendingPermissionType = -1;
                            Podcast18301.this.pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // We may request permission
                ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                    permissionType);
            }
        } else {
            // Permission is granted
            // First check what type of ringtone we want to set
            switch(permissionType) {
                // The permission is already held, so the sound is set at once. The type picks the
                // RingtoneManager kind: 1 ringtone, 2 notification, 3 alarm.
                case PERMISSION_WRITE_STORAGE_SET_RINGTONE:
                    this.setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_WRITE_STORAGE_SET_NOTIFICATION_SOUND:
                    this.setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_WRITE_STORAGE_SET_ALARM_SOUND:
                    this.setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clean up the pending request
            this.pendingPermissionType = -1;
            // Both fields are cleared after acting, or after an unknown type does nothing.
            this.pendingTrackIndex = -1;
        }
    }
    
    /**
     * Shows an alert to the user explaining why permission, such as access to external storage or
     * system settings, is necessary.
     * @param message The message to show to the user, explaining why permission is needed.
     * @param listener The listener to handle the alert result
     * @param cancelListener The listener to handle the alert being cancelled
     */
    private void showPermissionRationale(String message, 
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) 
    {
        // The same listener serves both buttons, and callers tell them apart by the which
        // argument. Cancelling through back or an outside touch goes to cancelListener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Callback for permission request
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is requested at a time, so only grantResults[0] is checked. An empty
        // array means the request was cancelled, and nothing is set.
        switch(requestCode) {
            case PERMISSION_WRITE_STORAGE_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_WRITE_STORAGE_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_WRITE_STORAGE_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after every result, including codes passed to the
        // superclass, so each request is used once at most.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the user for permission to write system settings.
     * @param permissionType The type of permission to check
     * @param trackIndex The index of the track to be used as the media file
     */
    private void ensureWriteSettingsPermission(int permissionType, int trackIndex) {
        // The rationale dialog is always shown first, because the write-settings permission is
        // granted on a system settings screen rather than through a runtime prompt.
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        
        String message = this.getString(R.string.write_settings_permission_request);
        
        // Permission to write settings is granted through a system settings screen
        this.showPermissionRationale(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Send intent for permission to write to system settings
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package name in the settings URI must match the application id
                            // for the settings screen to open this app's switch.
                            String packageName = "com.dalvitix.dev3.englishaudiobible";
                            intent.setData(Uri.parse("package:" + packageName));
                            // The result comes back to onActivityResult with code 50. If the
                            // permission was granted there, it continues with
                            // ensureStoragePermission using the saved pending fields.
                            Podcast18301.this.startActivityForResult(intent, PERMISSION_WRITE_SETTINGS_SET_RINGTONE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // User refused permission
                            Podcast18301.this.pendingPermissionType = -1;
                            Podcast18301.this.pendingTrackIndex = -1;
                            break;
                        default:
                            // Assume the user cancelled the dialog
                            // Reset the pending operation
                            Podcast18301.this.pendingPermissionType = -1;
                            Podcast18301.this.pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Podcast18301.this.pendingPermissionType = -1;
                    Podcast18301.this.pendingTrackIndex = -1;
                }
            }
        );
    }
    
    /**
     * Checks whether the user has granted permission to write Settings
     * @return True (always true, for Android < 23), or false
     */
    private boolean canWriteSystemSettings() {
        // Below Android 6.0 the permission is granted at install time, so true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android OS is 6.0 or higher, which requires explicit permission to write Settings
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called to handle track info when the metadata-fetch task finishes
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastMetadata trackResult) {
        // The task and pending item are cleared before the UI work, so the loading dialog's cancel
        // listener finds no task to cancel.
        this.currentTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            // The UI update is posted to the handler created on the main thread, so the dialog and
            // text are changed on that thread whichever thread delivers the result.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast18301.this.removeDialog(DIALOG_TRACK_INFO_LOADING);

                    // ShoutcastMetadata.empty() is compared by identity. Null or the empty instance fall
                    // back to the item's title and an empty stream section.
                    if(trackResult != null && trackResult != ShoutcastMetadata.empty()) {
                        // Worked title: item title "Ep 1" and song title "Hymn" give "Ep 1", two
                        // line separators, then "Hymn". An empty song title leaves just "Ep 1".
                        String endl = System.getProperty("line.separator");
                        if(trackResult.getSongTitle().length() > 0) {
                            Podcast18301.this.trackTitle = item.title + endl + endl + 
                                trackResult.getSongTitle();
                        } else {
                            Podcast18301.this.trackTitle = item.title;
                        }
                        // The stream section is five lines joined by the line separator: online or
                        // offline status, current and unique listeners, peak, maximum and bitrate.
                        // A status of 0 reads as offline, any other value as online.
                        Podcast18301.this.trackShoutcast = Podcast18301.this.getString(
                                trackResult.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) +
                            endl +
                            Podcast18301.this.getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(trackResult.currentListeners), 
                                    Integer.valueOf(trackResult.uniqueListeners)) +
                            endl +
                            Podcast18301.this.getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(trackResult.peakListeners)) +
                            endl +
                            Podcast18301.this.getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(trackResult.maxListeners)) +
                            endl +
                            Podcast18301.this.getString(R.string.metadata_bitrate,
                                Integer.valueOf(trackResult.bitrate));
                    } else {
                        Podcast18301.this.trackTitle = item.title;
                        Podcast18301.this.trackShoutcast = "";
                    }
                    // Artist, album and year are set empty, which makes onPrepareDialog hide those
                    // three sections.
                    Podcast18301.this.trackArtist = "";
                    Podcast18301.this.trackAlbum = "";
                    Podcast18301.this.trackYear = "";
                    Podcast18301.this.trackDescription = item.description;
                    
                    // The scroll offset resets to 0 so each newly loaded track starts at the top.
                    // Only a recreated dialog keeps its saved offset.
                    Podcast18301.this.trackInfoScrollY = 0;
                    
                    Podcast18301.this.showingTrackInfo = true;
                    Podcast18301.this.showDialog(DIALOG_TRACK_INFO);
                    
                    // hasNewTrackInfo is given the item's uri. The analytics label is "Valid
                    // 7.html" when that uri is non-null and differs from lastBadHtml.
                    if(Podcast18301.this.hasNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Podcast", "Show Track Info", 
                            "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Podcast", "Show Track Info", 
                            "Invalid 7.html");
                    }
                }
            });
        }
    }
    
    /**
     * Returns false for a null value or one equal to lastBadHtml, and true for anything else.
     */
    private boolean hasNewTrackInfo(String html) {
        return (html == null || html.equals(this.lastBadHtml)) ? false : true;
    }
    
    /**
     * Called to create track-info dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // These are the activity's managed dialogs. Each dialog is created here once per id and
        // reused, and onPrepareDialog fills in its contents on every show.
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { 
                            // Closing the dialog by OK or by cancel clears showingTrackInfo, so a
                            // later state save does not reopen it after recreation.
                            Podcast18301.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Podcast18301.this.showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case DIALOG_TRACK_INFO_LOADING:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(
                    this.getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the loading dialog stops the running metadata task. When no task is
                // running, nothing is cleared.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(Podcast18301.this.currentTask != null) {
                            Podcast18301.this.currentTask.cancel(true);
                            Podcast18301.this.currentTask = null;
                            Podcast18301.this.pendingItem = null;
                            Podcast18301.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override 
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections shows its heading, divider and text together when its
                // value is non-empty, and hides all three with GONE otherwise, so empty sections
                // take no space.
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    TextView tv  = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if(tv != null) {
                        // A missing or empty title falls back to the track_has_no_title string
                        // instead of leaving the title blank.
                        if(this.trackTitle != null && this.trackTitle.length() > 0) {
                            tv.setText(this.trackTitle);
                        } else {
                            tv.setText(this.getString(R.string.track_has_no_title));
                        }
                    }
                    
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if(this.trackArtist != null && this.trackArtist.length() > 0) {
                        if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if(tv != null) {
                            tv.setText(this.trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if(artistLine != null) artistLine.setVisibility(View.GONE);
                        if(tv != null) tv.setVisibility(View.GONE);
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
                        if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if(tv != null) {
                            tv.setText(this.trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if(albumLine != null) albumLine.setVisibility(View.GONE);
                        if(tv != null) tv.setVisibility(View.GONE);
                    }
                    
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if(this.trackYear != null && this.trackYear.length() > 0) {
                        if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if(tv != null) {
                            tv.setText(this.trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if(yearLine != null) yearLine.setVisibility(View.GONE);
                        if(tv != null) tv.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                        if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if(tv != null) {
                            tv.setText(this.trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if(tv != null) tv.setVisibility(View.GONE);
                    }
                    
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if(this.trackDescription != null && this.trackDescription.length() > 0) {
                        if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if(tv != null) {
                            tv.setText(this.trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            
                            // Scroll the text-view back to where it was
                            final ScrollView scrollView = 
                                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Scroll the dialog, using a post() function, so that the text
                                // area gets laid out first, thus allowing the scroll position to
                                // get properly set
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, Podcast18301.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if(tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_TRACK_INFO_LOADING:
                // Preparing the loading dialog is what starts the fetch, so each showDialog call
                // for it starts one load for pendingItem.
                if(this.pendingItem != null) {
                    // User wants to see title information about the selected file.  Execute the 
                    // track-info task on it.
                    final AudioItem item = this.pendingItem;
                    if(item.type.isLiveStream()) {
                        // For a live stream whose uri is null or equals lastBadHtml, no download
                        // runs, and empty metadata is shown at once.
                        boolean usingCachedHtml = ! this.hasNewTrackInfo(item.uri);
                        if(usingCachedHtml) {
                            // Use empty track metadata
                            this.onTrackInfoLoaded(item, ShoutcastMetadata.empty());
                        } else {
                            // Download metadata for a new feed
                            this.pendingItem = item;
                            TrackInfoLoader.ResultListener callback = new Podcast18301TrackDownloadListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            // The task is stored in currentTask so the dialog's cancel listener
                            // and onDestroy can cancel it.
                            this.currentTask = task;
                            task.execute(item.uri);
                        }
                    } else {
                        // Execute a remote-info or asset-info task on it
                        this.pendingItem = item;
                        MetadataCallback callback = new Podcast18301TrackInfoCallback(this, item);
                        // Assets are read through a file descriptor from the APK. Other items are
                        // looked up remotely by uri with RemoteInfoTask.
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            this.currentTask = task;
                            try {
                                String uri = item.uri;
                                String folder = this.playlist.folder;
                                // Worked path: folder "audio" and uri "ep1.mp3" give
                                // "audio/ep1.mp3". A null or empty folder leaves the uri
                                // unchanged.
                                if(folder != null && ! "".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(uri);
                                task.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task is dropped without
                                // running and the error runnable is posted, so the pending state
                                // does not linger.
                                e.printStackTrace();
                                this.currentTask = null;
                                this.pendingItem = null;
                                if(this.handler != null) {
                                    this.handler.post(new Podcast18301TrackInfoErrorTask(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            this.currentTask = task;
                            task.execute(item.uri);                        
                        }
                    }
                } else {
                    // No valid item was found
                    if(this.handler != null) {
                        // With no pending item, for example after a recreation that lost it, a
                        // failure runnable is posted and the error is counted in analytics.
                        this.handler.post(new Podcast18301TrackInfoFailedTask(this));
                    }
                    String label = "Error (AudioItem null)";
                    Analytics.trackEvent("Podcast", "Show Track Info", label);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case PERMISSION_WRITE_SETTINGS_SET_RINGTONE:
                // Returning from the permission dialog, request of WRITE_SETTINGS
                boolean hasPermission = this.canWriteSystemSettings();
                // Only the write-settings result is handled. It continues to the storage
                // permission step with the saved type and index, or clears them when permission is
                // still missing.
                if(hasPermission) {
                    if(this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                        this.ensureStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        // The superclass is called for every request code, after the case above.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void setTrackAsRingtone(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        // Checks run in this order: external storage mounted, playlist present, index valid, item
        // not a live stream, then telephony for the ringtone type. The first failure shows its
        // toast.
        boolean ok = Environment.MEDIA_MOUNTED.equals(storageState);
        if(ok) {
            if(this.playlist != null) {
                AudioItem item = (this.playlist.isValidIndex(index))
                    ? this.playlist.getItem(index)
                    : null;
                if(item != null) {
                    boolean forLiveStream = item.type.isLiveStream();
                    if(forLiveStream) {
                        String errorMessage = this.getString(R.string.unable_to_set_live_stream,
                            this.getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager tm = 
                            (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as telephony available. Only a device
                        // reporting PHONE_TYPE_NONE blocks the ringtone type.
                        boolean telephonyAvailable = (tm == null) || 
                            tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        // Worked case: a device without a phone radio may still set a notification
                        // or alarm sound, but choosing ringtone shows the wifi-only toast.
                        if(telephonyAvailable || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            // The item, the playlist folder and the type go to SetRingtoneService.
                            // Its result returns as a local broadcast to SetRingtoneReceiver.
                            Intent startServiceIntent = new Intent(this, SetRingtoneService.class);
                            startServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            startServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            startServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(startServiceIntent);
                        } else {
                            // Telephone not available.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                                Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Unable to get current audio item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                        Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist found
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = this.getString(R.string.unable_to_set_no_external_storage,
                this.getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Callers in this class pass only the three RingtoneManager types handled here. Any other
     * value throws.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }
    
    /**
     * Worked example: title "Ep 1", album "Gospel", no artist or date, uri "ep1.mp3" give "Ep 1
     * (Gospel) ep1.mp3". With no title, only the uri is used. The result is then wrapped in the
     * listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String s = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                s = title;
                
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                // Present parts inside the parentheses are joined with ", " in the order album,
                // artist, date. Dates are parsed by DateParser and shown as an abbreviated date in
                // the device's format.
                if(hasAlbum || hasArtist || hasDate) {
                    s += " (";
                    if(hasAlbum) {
                        s += album;
                        if(hasArtist) {
                            s += ", " + artist;
                            if(hasDate) {
                                long millis = DateParser.parse(date).getTime();
                                s += ", " + DateUtils.formatDateTime(this, millis, 
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if(hasDate) {
                                long millis = DateParser.parse(date).getTime();
                                s += ", " + DateUtils.formatDateTime(this, millis, 
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else if(hasArtist) {
                        s += artist;
                        if(hasDate) {
                            long millis = DateParser.parse(date).getTime();
                            s += ", " + DateUtils.formatDateTime(this, millis, 
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasDate) {
                        long millis = DateParser.parse(date).getTime();
                        s += DateUtils.formatDateTime(this, millis, 
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    s += ")";
                }
                if(s.length() > 0) s += " ";
                s += item.uri;
            } else {
                String uri = item.uri;
                s = (uri != null && uri.length() > 0) ? item.uri : "";
            }
        }
        // The text is always formatted through listening_to, including when s is empty for a null
        // item.
        return this.getString(R.string.listening_to, s);
    }
    
    //
    // OnClickListener 
    // 
    
    @Override
    public void onClick(View v) {
        // A null view is ignored. Play, pause and stop act only while the player service is bound,
        // and do nothing before playerConnection delivers it.
        if(v == null) return;

        int id= v.getId();
        switch(id) {
        case R.id.play:
            if(this.audioService != null) {
                // The player gets this playlist before the play intent is sent, so the index in
                // TRACK_INDEX refers to this list. With no playlist, index 0 is sent.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                
                Intent intent = new Intent(
                    this.audioService.getPlayAction(), 
                    null, this, this.audioService.getClass());
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", 
                    (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
                this.startService(intent);

                getEventName();
                this.getString(R.string.Podcast18301_activity_title);
                Analytics.trackEvent("Podcast", "Play", "Podcast18301");
            }
            break;
        case R.id.pause:
            if(this.audioService != null) {
                Intent intent = new Intent(
                    this.audioService.getPauseAction(), 
                    null, this, this.audioService.getClass());
                this.startService(intent);
            }
            break;
        case R.id.stop:
            if(this.audioService != null) {
                Intent intent = new Intent(
                    this.audioService.getStopAction(), 
                    null, this, this.audioService.getClass());
                this.startService(intent);
            }
            break;
        case R.id.prev:
            // While the player holds this playlist, previous and next go to the player. Otherwise
            // only the playlist's own position moves, and the list is redrawn to show it.
            if(this.isPlaylistPlaying()) {
                Intent intent = new Intent(
                    this.audioService.getPreviousAction(), 
                    null, this, this.audioService.getClass());
                this.startService(intent);
            } else {
                if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case R.id.next:
            if(this.isPlaylistPlaying()) {
                Intent intent = new Intent(
                    this.audioService.getNextAction(), 
                    null, this, this.audioService.getClass());
                this.startService(intent);
            } else {
                if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                String msg;
                if(this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = this.getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = this.getString(R.string.audio_shuffle_is_off);
                }
            }
            break;
        case R.id.indicator_repeat:
            // A null playlist is treated as repeat off. Each tap moves one step around the cycle:
            // off, one track, all tracks, then off again, with a toast for the new mode.
            Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon. When sharing is turned off, it
        // is removed from the menu.
        if(this.shareMenuShownFlag) {
            // Construct the share menu item
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            // refreshItem is kept for showRefreshProgress. A progress request that arrived before
            // the menu existed is honoured here.
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.createOptionsMenu(menuInflater, menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" 
        MenuItem item = menu.findItem(R.id.goto_current_track);
        // "Go to current track" is visible only when the player holds this playlist and the
        // playlist has a current index other than -1.
        if(item != null) {
            boolean hasCurrentTrack = false;
            if(this.playlist != null && this.audioService != null) {
                boolean playlistIsPlaying = 
                    (this.playlist.isSameAs(this.audioService.getPlaylist())); 
                int currentIndex = this.playlist.getCurrentIndex();
                hasCurrentTrack = (playlistIsPlaying && currentIndex != -1);
            }
            item.setVisible(hasCurrentTrack);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        // handled stays true for the cases that act. Cases that set it false fall through to the
        // superclass in the final return.
        switch(item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                break;
            // Repeat changes from the overflow menu pass a null description, so no toast is shown,
            // unlike the repeat indicator button.
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    handled = false;
                }
                break;
            // Uses the same test as onPrepareOptionsMenu. The episode screen opens directly here,
            // without an interstitial ad.
            case R.id.goto_current_track:
                boolean hasCurrentTrack = false;
                if(this.playlist == null || this.audioService == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    boolean playlistIsPlaying = 
                        (this.playlist.isSameAs(this.audioService.getPlaylist())); 
                    int currentIndex = this.playlist.getCurrentIndex();
                    hasCurrentTrack = (playlistIsPlaying && currentIndex != -1);
                    if(hasCurrentTrack) {
                        intent = new Intent(this, Podcast18301_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        
                        Podcast18301_PlaylistManager.setCurrentPlaylist(this.playlist);
                        
                        this.startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it after the new playlist arrives.
            case R.id.refresh:
                // Save the current list location, so that if PlaylistExpander recreates the
                // playlist, we can restore the list position
                this.savePlaylistPosition();
  
                // Expand the playlist in the background
                this.expandPlaylist();

                // Notify analytics
                getEventName();
                this.getString(R.string.Podcast18301_activity_title);
                Analytics.trackEvent("Podcast", "Refresh", "Podcast18301");
                Analytics.trackEvent("Podcast", "Refresh", null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(
                        this.audioService.getStopAction(), 
                        null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            case R.id.share:
                String shareText = "";
                // The player's now-playing text is preferred unless it equals the no_track string.
                // The current item's uri is appended, so the text may be just the uri.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && ! title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    // Append the URI of the current item
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null) {
                        if(shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else {
                    // Without a track in the player, the text is built from this playlist's
                    // current item, and only when the playlist has one.
                    if(this.playlist != null) {
                        if(this.playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = this.playlist.getCurrentItem();
                            shareText = this.buildShareText(audioItem);
                        }
                    }
                }
                // Last fallback when no other text was built.
                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, 
                            TrackLabels.getLabel(this, this.currentIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the player is bound, a playlist is present and the player holds a playlist
     * that isSameAs reports as this one.
     */
    private boolean isPlaylistPlaying() {
        return 
            (this.audioService != null) && 
            (this.playlist != null) && 
            (this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Creates a context menu to respond to a menu selection
     * 
     * @param menu The menu to create
     * @param index The adapter index of the item that was selected
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry carries the track index as its item id and the action as its group id.
        // onContextItemSelected switches on the group, so these numbers must match there: 11
        // download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17
        // stop, 18 rewind, 19 delete, 4 share, 6 track info. Groups 1, 2 and 3 are handled there but
        // are not added here. An invalid index adds no header and no entries.
        if(this.playlist != null) {
            // The header is the item's title. The track-info entry is added only for a real item;
            // a null item still gets the generic header.
            if(this.playlist.isValidIndex(index)) {
                AudioItem item = this.playlist.getItem(index);
                if(item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Download, stream, playback and delete entries need the cache service. Without
                // it, only track info and share can appear.
                if(this.cacheService != null) {
                    boolean isCurrentTrack = (
                        this.audioService != null && 
                        this.playlist.isSameAs(this.audioService.getPlaylist()) && 
                        this.playlist.isCurrentIndex(index)
                    );
                    
                    // Remote downloadable items not yet cached get download, stream and playback
                    // entries. Cached items, assets and non-downloadable items go to the else
                    // branch with play and delete.
                    if(item != null && item.isDownloadable() && (! item.isAsset()) && (! this.cacheService.getItem(item.uri).cached)) {
                        if(cacheActionsEnabled) {
                            CacheItem.CacheState downloadState = this.cacheService.getState(item.uri);
                            // Worked cases: state NONE allows both download entries when cache
                            // actions are on, plus stream. DOWNLOADING blocks both downloads and
                            // streaming but adds cancel. STREAMING keeps Download but drops
                            // Download and play.
                            boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                            if(canDownload) {
                                if(this.cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                    menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                            }
                        }
                        if(this.cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                            menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                        }

                        CacheItem.CacheState streamState = this.cacheService.getState(item.uri);
                        boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                        if(canStream) {
                            menu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
                        }

                        // For the current track, pause needs the player to be playing, and stop
                        // needs it playing or paused. Rewind needs a position above zero.
                        if(isCurrentTrack && this.audioService.isPlaying()) {
                            menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        // For a track that is not current, rewind appears only when the cache
                        // holds a saved resume position above zero.
                        if(isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                            menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                            if(this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                                menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        } else if(this.cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // This branch reads the playback state stored on the playlist, not the
                        // player's own flags.
                        AudioService.PlaybackState playbackState = this.playlist.playbackState;
                        if(! isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                            menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
                        }
                        if(isCurrentTrack) {
                            if(playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                                menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                            }
                            if(playbackState != AudioService.PlaybackState.Stopped) {
                                menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                            }
                            if(this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                                menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        } else if(this.cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                        // Delete is offered only for items whose cache entry is marked cached.
                        if(item != null && this.cacheService.getItem(item.uri).cached) {
                            menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
                        }
                    }
                }
                // Sharing is offered for any valid index, whether or not the cache service is
                // bound.
                if(this.shareEnabled) {
                    menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }
    
    /**
     * Called when a context-menu item is clicked
     * @param item The menu item that was clicked
     * @return True if the item was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group carries the action. Entries with id -1
        // and unknown groups go to the superclass.
        int index = item.getItemId();
        if(index == -1) return super.onContextItemSelected(item);

        int group = item.getGroupId();
        switch(group) {
            case 6:
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingItem = audioItem;
                        this.showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
                break;
            // Groups 1 to 3 each depend on their enable flag. Write-settings permission is checked
            // first, then storage permission inside ensureStoragePermission.
            case 1:
                if(this.groupOneEnabled) {
                    if(this.canWriteSystemSettings()) {
                        this.ensureStoragePermission(PERMISSION_WRITE_STORAGE_SET_RINGTONE, index);
                    } else {
                        this.ensureWriteSettingsPermission(PERMISSION_WRITE_STORAGE_SET_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if(this.groupTwoEnabled) {
                    if(this.canWriteSystemSettings()) {
                        this.ensureStoragePermission(PERMISSION_WRITE_STORAGE_SET_NOTIFICATION_SOUND, index);
                    } else {
                        this.ensureWriteSettingsPermission(PERMISSION_WRITE_STORAGE_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case 3:
                if(this.groupThreeEnabled) {
                    if(this.canWriteSystemSettings()) {
                        this.ensureStoragePermission(PERMISSION_WRITE_STORAGE_SET_ALARM_SOUND, index);
                    } else {
                        this.ensureWriteSettingsPermission(PERMISSION_WRITE_STORAGE_SET_ALARM_SOUND, index);
                    }
                }
                break;
            case 13:
                if(this.cacheService != null) {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Uses the bound cache service when present. Otherwise a DOWNLOAD intent starts the
            // service with the uri and autoplay off.
            case 12:
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if(audioItem != null) {
                        if(audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent(
                                    "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, 
                                    this.getApplicationContext(), AudioCacheService.class); 
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri); 
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false); 
                                this.startService(intent);
                            }
                        }
                    }
                }
                break;
            case 11:
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if(audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // A fresh request code per download keeps this pending intent from picking
                        // up the extras of an earlier one, as buildPlayIntent requires.
                        int notificationId = RequestCodes.next();
                        PendingIntent notification = Podcast18301.buildPlayIntent(this, this.playlist, 
                            index, audioItem.title, notificationId);
                        if(notification != null) {
                            if(this.cacheService != null) {
                                // The pending intent is given to the cache service, which can play
                                // the track once its download finishes.
                                this.cacheService.startDownload(audioItem.uri, false, true, notification);
                            } else {
                                Intent intent = new Intent(
                                    "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, 
                                    this.getApplicationContext(), AudioCacheService.class); 
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri); 
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true); 
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", notification); 
        
                                this.startService(intent);
                            }
        
                            getEventName();
                            this.getString(R.string.Podcast18301_activity_title);
                            Analytics.trackEvent("Podcast", "Play", "Podcast18301");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 19:
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if(audioItem != null) {
                        if(this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, 
                                this.getApplicationContext(), AudioCacheService.class); 
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri); 
                            this.startService(intent);
                        }
                    }
                }
                break;
            // Play and stream both go through playTrackAt with the same index, which also passes
            // the saved resume position.
            case 15:
                this.playTrackAt(index);
                getEventName();
                this.getString(R.string.Podcast18301_activity_title);
                Analytics.trackEvent("Podcast", "Play", "Podcast18301");
                break;
            case 14:
                this.playTrackAt(index);
                getEventName();
                this.getString(R.string.Podcast18301_activity_title);
                Analytics.trackEvent("Podcast", "Play", "Podcast18301");
                break;
            case 16:
                if(this.audioService != null) {
                    // Pause and stop act only on the player's current track of this playlist.
                    // Stale menu entries for other tracks do nothing.
                    if(this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        // Pause should only be allowed while the playlist is playing
                        this.audioService.playerType = 2;
                        this.audioService.setAutoResume(true);
                            
                        Intent intent = new Intent(
                            this.audioService.getPauseAction(), 
                            null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            case 17:
                if(this.audioService != null) {
                    if(this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        // Stop should only be allowed while the playlist is playing or paused
                        this.audioService.playerType = 2;
                        this.audioService.setAutoResume(true);
                            
                        Intent intent = new Intent(
                            this.audioService.getStopAction(), 
                            null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Worked case: a track that is not current with a saved resume position of
                    // 120000 has it set to 0, so the next playTrackAt seeks to 0. The current
                    // track is also sought to 0 in the player.
                    boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && 
                                             this.playlist.isCurrentIndex(index);
                    if(isCurrentTrack) {
                        // Rewind the current track to the beginning
                        this.audioService.playerType = 2;
                        this.audioService.setAutoResume(true);
                        this.audioService.seekTo(0);
                        if(this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if(this.cacheService != null) {
                        // The selected item is not current.  Clear its resume time.
                        this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        changed = true;
                    }
                    // Redraws the list only when a position was actually reset.
                    if(changed) {
                        // Update the list
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // The share entry checks shareEnabled again when tapped.
            case 4:
                if(this.shareEnabled) {
                    Intent intent = null;
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            String shareText = this.buildShareText(audioItem);
                            if(shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, 
                                    TrackLabels.getLabel(this, this.currentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        
        // Every handled group reports true, including when a check inside made it do nothing.
        return true;
    }

    private void showRefreshProgress() {
        // Without a menu item yet, the request is remembered, and onCreateOptionsMenu starts it
        // once the refresh item exists.
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        // Always cleared, so a hide also cancels a deferred show.
        this.startProgressWhenReady = false;
    }

    /**
     * The manager replies PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. PlaylistManagerReceiver expands
     * the playlist in the second case.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast18301.PlaylistManager.action.LOAD",
            null, this, Podcast18301_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", 
            "Podcast18301_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }
    
    private void savePlaylistToFile() {
        // Save the playlist through the playlist manager
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Podcast18301.PlaylistManager.action.SAVE",
            null, this, Podcast18301_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
            "Podcast18301_playlist.json");
        
        // The playlist goes through the static slot, because the intent carries only the file
        // name. It is published before the service starts.
        Podcast18301_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Show a status message in the Now-Playing track title area
     * @param text The message to show
     */
    private void showStatusMessage(String text) {
        // statusText is stored so onSaveInstanceState can carry the message across recreation. The
        // view is looked up lazily because onStop clears the cached reference.
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }
    
    /**
     * Starts playing the track at the given index
     * @param index The index of the track in the playlist
     */
    private void playTrackAt(int index) {
        // The playlist's current index is moved before the service is told to play, so the list
        // and the player agree on the track.
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        // The item comes from the adapter. If the adapter or item is missing, or the player is not
        // bound, nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        if(adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if(audioItem != null && this.audioService != null) {
            // Start playing the track
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setAutoResume(true);

            Intent intent = new Intent(
                this.audioService.getPlayAction(), 
                null, this, this.audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
            if(this.cacheService != null) {
                int resumePosition = this.cacheService.getProgress(audioItem.uri);
                // Worked case: a saved progress of 45000 adds SEEK_TO 45000, so playback resumes
                // there. A negative value adds no seek extra.
                if(resumePosition >= 0) {
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", resumePosition);
                }
            }
            this.startService(intent);
            // Reset the cached 'now-playing' track-title holder
            this.trackTitleView = null;
        
            // If the player is not bound yet, the same play intent is used to bind, and
            // playerConnection sets playerBound when it arrives.
            if(! this.playerBound) {
                this.playerBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        // The new mode goes to the player, the playlist and the REPEAT_MODE preference, so all
        // three agree.
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // Stored as the enum name under REPEAT_MODE in the AudioActivity preferences file;
        // commit writes synchronously.
        SharedPreferences prefs = this.getSharedPreferences(
            "com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(description != null && description.length() > 0) {
            if(description != null && description.length() > 0) {
                // One toast is reused, so quick repeated taps replace its text instead of queuing
                // several toasts.
                if(this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if(this.toast != null) {
                    String msg = description;
                    this.toast.setText(msg);
                    this.toast.show();
                }
            }
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
        }
        return (shuffleMode != null) ? shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
    
    private void savePlaylistPosition() {
        if(this.layoutManager != null) {
            // Save the current list location, so that the list position can be restored
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example in an empty list,
            // and is stored as 0 so the list restores to the top.
            if(index == RecyclerView.NO_POSITION) index = 0;  // Default is to scroll to the top of the list
            SharedPreferences sharedPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if(sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);

                    // The playback state is stored as its enum name and the current track as its
                    // index, next to the list position.
                    if(this.playlist != null) {
                        // Save the current playlist state and track index
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track when
     * the service is playing a matching playlist.
     */
    private void applyLoadedPlaylist(Playlist playlist) {
        // Both callers assign the new playlist to this.playlist before calling, so this.playlist
        // and the argument are the same object here.
        if(this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the player's playlist does not match this screen's, the player keeps its
                // own list unless it isSameAs the new one.
                if(! servicePlaylist.matches(this.playlist)) {
                    if(! servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The player's index is kept if it still points at the player's current item.
                    // Otherwise the item is searched in the new list, first as an item and then by
                    // uri, and -1 means not found.
                    if(index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if(index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the new playlist's current index as
                    // loaded.
                    if(playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playlist takes the player's current state, so the list shows playing or
                // paused rows at once.
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 2;
        }
    }

    @Override
    protected final void applyColors(int status, int extra) {
        // A status of -1 leaves lastStatus unchanged.
        if(status != -1) {
            this.lastStatus = status;
        }
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    
    //
    // AudioCache service and receiver methods
    //

    private void startCacheRefresh() {
        // Each call starts a new task. On Android 3.0 and later, execute runs AsyncTasks one at a
        // time on a shared serial executor.
        this.cacheRefreshTask = new CacheRefreshTask();
        if(this.cacheRefreshTask != null) {
            this.cacheRefreshTask.execute();
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Casting the binder to ServiceBinder works only when the service runs in this
            // process. serviceRef gives the service instance.
            Podcast18301.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            
            Podcast18301.this.cacheBound = true;
            // The shared cache file is selected first, then this podcast's cache file is merged
            // into it. The LOADED broadcast for either name triggers another refresh.
            Podcast18301.this.cacheService.selectCache("audio_cache.dat");
            Podcast18301.this.cacheService.loadForMerge("Podcast18301_cache.dat");
            if(Podcast18301.this.audioService != null) {
                if(Podcast18301.this.playlist != null && 
                   Podcast18301.this.playlist.isSameAs(Podcast18301.this.audioService.getPlaylist())) 
                {
                    // Auto-resume is set only when the player holds this playlist.
                    Podcast18301.this.audioService.setAutoResume(true);
                }
            }

            // The refresh starts once the cache service is available, because the task needs it to
            // do any work.
            Podcast18301.this.startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here. onStop clears the service reference.
            Podcast18301.this.cacheBound = false;
            Podcast18301.this.cacheSnapshot = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            // STATUS_CHANGE redraws the list. DELETED shows a toast only for uris in this
            // playlist. LOADED for either cache file starts a refresh. ERROR shows the service's
            // message.
            String action = data.getAction();
            if("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast18301.this.recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                      "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = data.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && Podcast18301.this.playlist != null) {
                    Podcast18301.this.playlist.indexOfUri(uri);
                }
            } else if("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = data.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(Podcast18301.this.playlist != null) {
                        int index = Podcast18301.this.playlist.indexOfUri(uri);
                        // The toast appears only when the deleted file belongs to this playlist,
                        // so deletions made from other screens stay silent here.
                        if(index != -1) {
                            Toast.makeText(
                                Podcast18301.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = data.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILENAME");
                if(filename != null) {
                    // Only the two cache files this screen selects trigger a refresh. Loads of
                    // other podcasts' cache files are ignored.
                    if(filename.equals("audio_cache.dat") ||
                       filename.equals("Podcast18301_cache.dat")) {
                        // Refresh the cache states, since the cache file was loaded
                        Podcast18301.this.startCacheRefresh();
                        RecyclerView.Adapter adapter = Podcast18301.this.recycler.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }    
            } else if("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR".equals(action)) {
                // An empty or missing message shows no toast.
                String errorMessage = data.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast18301.this, 
                        errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //
    // AudioService and AudioServiceReceiver methods
    //

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Podcast18301.this.audioService = 
                (AudioService) ((ServiceBinder) service).serviceRef.get();            
            Podcast18301.this.playerBound = true;
            // When the playlist is not built yet, only the binding is recorded. The playlist
            // broadcast later hands it to the player through applyLoadedPlaylist.
            if(
                Podcast18301.this.playlist == null || 
                Podcast18301.this.audioService == null
            ) {
                // Either the playlist or the audio service has not yet been created, so 
                // we can't restore the data just yet
            } else {
                Playlist audioPlaylist = Podcast18301.this.audioService.getPlaylist();
                // A player with no playlist, or an empty one, is given this screen's playlist.
                if(audioPlaylist == null || audioPlaylist.size() == 0) {
                    // If the audio service doesn't have a playlist loaded, give it this
                    // one
                    Podcast18301.this.audioService.setPlaylist(Podcast18301.this.playlist);
                    Podcast18301.this.audioService.playerType = 2;
                    Podcast18301.this.audioService.setAutoResume(true);
                } else {
                    if(Podcast18301.this.playlist.isSameAs(audioPlaylist)) {
                        // When the player already holds this playlist, the screen takes the
                        // player's instance, so the list shows its live position and state.
                        Podcast18301.this.playlist = audioPlaylist;
                        Podcast18301.this.audioService.playerType = 2;
                        Podcast18301.this.audioService.setAutoResume(true);

                        // Show the service's playlist in the list
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast18301.this.recycler.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                
                // Force a refresh
                Podcast18301.this.startCacheRefresh();
                
                // As in refreshPlaylistView, auto-play here starts only when the service is stopped
                // or paused on another playlist.
                if(Podcast18301.this.autoPlayTrack >= 0) {
                    // Same rule as refreshPlaylistView: an explicit index plays only when the
                    // player is stopped, or paused on another playlist. The index is cleared
                    // either way.
                    if (Podcast18301.this.audioService.isStopped() ||
                            (Podcast18301.this.audioService.isPaused() && !Podcast18301.this.playlist.isSameAs(Podcast18301.this.audioService.getPlaylist()))) {
                        Podcast18301.this.playTrackAt(Podcast18301.this.autoPlayTrack);
                    }
                    Podcast18301.this.autoPlayTrack = -1;
                    Podcast18301.this.autoPlayPending = false;
                } else if(Podcast18301.this.autoPlayPending) {
                    // This branch plays track 0 without checking whether the player is busy.
                    Podcast18301.this.playTrackAt(0);
                    Podcast18301.this.autoPlayPending = false;
                }
            }
            
            // The options menu is rebuilt so "Go to current track" reflects the new player state.
            Podcast18301.this.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. A later onStart binds again when both flags are
            // false.
            Podcast18301.this.playerBound = false;
        }
    };
    
    /**
     * Created when the activity is constructed on the main thread, so posted runnables run on that
     * thread.
     */
    private final Handler handler = new Handler();

    // Used for blinking the current-time text view
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        // Each run flips the current-time view. INVISIBLE keeps the view's space in the layout, so
        // the row does not shift while blinking.
        @Override
        public void run() {
            if(Podcast18301.this.currentTimeView != null) {
                if(Podcast18301.this.blinkVisible) {
                    Podcast18301.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast18301.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Podcast18301.this.blinkVisible = !Podcast18301.this.blinkVisible;
            }
        }
    });
    
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs only while the player is bound and the progress bar exists. onStop sets
            // progressBar to null, which stops further updates.
            if(Podcast18301.this.audioService != null) {
                if(Podcast18301.this.progressBar != null) {
                    int currentPos = Podcast18301.this.audioService.getCurrentPosition();
                    // A position of -1 shows "0:00". Any other value is formatted by
                    // TimeFormatter.
                    if(currentPos != -1) {
                        Podcast18301.this.progressBar.setProgress(currentPos);
                        if(Podcast18301.this.currentTimeView == null) {
                            Podcast18301.this.currentTimeView = (TextView) Podcast18301.this.findViewById(R.id.time_current);
                        }
                        if(Podcast18301.this.currentTimeView != null) {
                            String s = TimeFormatter.format(currentPos);
                            Podcast18301.this.currentTimeView.setText(s);
                        }
                    } else {
                        Podcast18301.this.progressBar.setProgress(currentPos);
                        if(Podcast18301.this.currentTimeView == null) {
                            Podcast18301.this.currentTimeView = (TextView) Podcast18301.this.findViewById(R.id.time_current);
                        }
                        if(Podcast18301.this.currentTimeView != null) {
                            String s = "0:00";
                            Podcast18301.this.currentTimeView.setText(s);
                        }
                    }
                    if(Podcast18301.this.audioService.isPlaying()) {
                        // The runnable reposts itself every 1000 ms only while playing, so pausing
                        // or stopping ends the updates until it is posted again.
                        Podcast18301.this.progressBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();

            // Broadcasts are ignored unless the player holds this playlist, so another screen's
            // playback does not change this list.
            boolean forPlaylist = Podcast18301.this.isPlaylistPlaying();
            if(! forPlaylist) return;
            
            // A state change redraws the list so row indicators follow the player.
            if("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                data.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                data.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast18301.this.recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar and time text jump to the seek position at once, without waiting for the
                // next progress tick.
                if(Podcast18301.this.progressBar != null) {
                    int seekPos = data.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    Podcast18301.this.progressBar.setProgress(seekPos);
                    if(Podcast18301.this.currentTimeView == null) {
                        Podcast18301.this.currentTimeView = (TextView) Podcast18301.this.findViewById(R.id.time_current);
                    }
                    if(Podcast18301.this.currentTimeView != null) {
                        String s = TimeFormatter.format(seekPos);
                        Podcast18301.this.currentTimeView.setText(s);
                    }
                }
            } else if("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // Player errors are shown in the now-playing title area and kept in statusText for
                // recreation.
                String errorMessage = data.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Podcast18301.this.showStatusMessage(errorMessage);
                }
            }
        }
    }
    
    //
    // Ringtone Settings Receiver methods
    //

    /**
     * Receiver to handle status updates from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    //
    // PlaylistManager Receiver methods
    //

    /**
     * Receiver to handle status updates from Podcast18301_PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            // LOADED and EXPANDED both take the playlist from the manager's static slot and reset
            // repeat to off. They then hand it to the player and redraw the list. Only LOADED
            // writes the playlist back to the file.
            if("com.dalvitix.dev3.englishaudiobible.Podcast18301.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist playlist = null;
                // Computed before this.playlist is replaced, so it compares the player's playlist
                // with the old list. With no player playlist it is true, so the new list is handed
                // to the player below.
                boolean currentTrackIsActive = 
                    (Podcast18301.this.audioService != null) && 
                    (Podcast18301.this.audioService.getPlaylist() == null || 
                        Podcast18301.this.audioService.getPlaylist().isSameAs(Podcast18301.this.playlist));
                Playlist.RepeatMode currentRepeatMode = Podcast18301.REPEAT_OFF();
                Playlist.ShuffleMode currentShuffleMode = Podcast18301.this.currentShuffleMode();
                playlist = Podcast18301_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Podcast18301.this.playlist = playlist;
                    Podcast18301.this.playlist.repeatMode = currentRepeatMode;
                    Podcast18301.this.playlist.shuffleMode = currentShuffleMode;
                    Podcast18301.this.applyLoadedPlaylist(Podcast18301.this.playlist);

                    // refreshPlaylistView runs after applyLoadedPlaylist, so its auto-play check
                    // sees the state just copied from the player.
                    Podcast18301.this.refreshPlaylistView();
                    Podcast18301.this.savePlaylistToFile();
                    
                    if(currentTrackIsActive) {
                        Podcast18301.this.audioService.setPlaylist(Podcast18301.this.playlist);
                        Podcast18301.this.audioService.playerType = 2;
                    }
                    Podcast18301.this.invalidateOptionsMenu();
                }
            } else if("com.dalvitix.dev3.englishaudiobible.Podcast18301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load, such as a missing or too-old file, falls back to expanding from
                // resources.
                Podcast18301.this.expandPlaylist();
            } else if("com.dalvitix.dev3.englishaudiobible.Podcast18301.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist playlist = null;
                boolean currentTrackIsActive = 
                    (Podcast18301.this.audioService != null) && 
                    (Podcast18301.this.audioService.getPlaylist() == null || 
                        Podcast18301.this.audioService.getPlaylist().isSameAs(Podcast18301.this.playlist));
                Playlist.RepeatMode currentRepeatMode = Podcast18301.REPEAT_OFF();
                Playlist.ShuffleMode currentShuffleMode = Podcast18301.this.currentShuffleMode();
                playlist = Podcast18301_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Podcast18301.this.playlist = playlist;
                    Podcast18301.this.playlist.repeatMode = currentRepeatMode;
                    Podcast18301.this.playlist.shuffleMode = currentShuffleMode;
                    Podcast18301.this.applyLoadedPlaylist(Podcast18301.this.playlist);

                    Podcast18301.this.refreshPlaylistView();
                    
                    if(currentTrackIsActive) {
                        Podcast18301.this.audioService.setPlaylist(Podcast18301.this.playlist);
                        Podcast18301.this.audioService.playerType = 2;
                    }
                    Podcast18301.this.invalidateOptionsMenu();
                }
                // Progress is hidden even when the manager's slot holds no playlist.
                Podcast18301.this.hideRefreshProgress();
            } else if("com.dalvitix.dev3.englishaudiobible.Podcast18301.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.dalvitix.dev3.englishaudiobible.Podcast18301.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name. valueOf throws IllegalArgumentException for
                // a name the enum lacks.
                String statusName = data.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        // Only an expansion error stops the refresh progress. Load and save errors
                        // leave the screen unchanged.
                        case ERROR_EXPANDING:
                            Podcast18301.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 also select the ringtone type in ensureStoragePermission and
     * onRequestPermissionsResult. 50 marks the write-settings result in onActivityResult, so the
     * values must stay distinct.
     */
    private final static int PERMISSION_WRITE_SETTINGS_SET_RINGTONE = 50;
    private final static int PERMISSION_WRITE_STORAGE_SET_RINGTONE = 1;
    private final static int PERMISSION_WRITE_STORAGE_SET_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_WRITE_STORAGE_SET_ALARM_SOUND = 3;

    /**
     * These ids go to showDialog and removeDialog and select the cases in onCreateDialog and
     * onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_LOADING = 3;
    
    /**
     * Created on first use by setRepeatMode and reused after that.
     */
    private Toast toast = null;

    private int flagsFirst = ~0x20000000;
    private int flagsSecond = ~0x20000000;
    
    /**
     * Last message shown in the now-playing title area, saved under "StatusText".
     */
    private String statusText; 

    int currentIndex = -1;
    
    private View trackInfoView;     // Holder var. for track info dialog view, allowing it to be updated
    
    // Holder values to show the track information
    String trackTitle,
           trackAlbum,
           trackArtist,
           trackYear,
           trackShoutcast,
           trackDescription;
    
    // Pending ringtone request, kept while permissions are requested
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    // Item whose track info is being loaded
    AudioItem pendingItem;
    /**
     * Vertical scroll offset of the track-info text. It is saved with the dialog and reset to 0
     * for each newly loaded track.
     */
    int trackInfoScrollY;
    
    // Holder for the current track-info task, allowing it to be cancelled
    TrackInfoTask currentTask;
    /**
     * Compared with an item's uri by hasNewTrackInfo and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    
    private TrackInfoLoader cacheSnapshot;
    
    /**
     * Each flag enables one of context-menu groups 1 to 3 when it is selected.
     */
    private boolean groupOneEnabled = false;
    private boolean groupTwoEnabled = false;
    private boolean groupThreeEnabled = false;
    /**
     * Controls both adding the share entry to the context menu and acting on it.
     */
    private boolean shareEnabled = true;
    private static boolean cacheActionsEnabled;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action or removes it.
     */
    private boolean shareMenuShownFlag = true;

    /**
     * Next visibility for the blinking current-time view. It flips on every blink tick.
     */
    private boolean blinkVisible = false;
    
    /**
     * Display rotation read in onCreate. It stays -1 when no display is available.
     */
    private int rotation = -1;
    
    /**
     * Set in onCreate. Methods that redraw the list go through its adapter.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before the menu exists or when the refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the refresh item existed.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the menu. It is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. It is saved so the dialog's contents survive
     * recreation.
     */
    boolean showingTrackInfo;

    
    /**
     * Local broadcast manager used to register and unregister the four receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Playlist shown in the list. It is replaced by the player's instance or by the manager's
     * result when those arrive.
     */
    private Playlist playlist;
    /**
     * Set by playerConnection and cleared in onDestroy. Null until the player binds.
     */
    private AudioService audioService;
    /**
     * Replaced in onStart by the default play mode from preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * playerBinding covers the time between bindService and the connection, and playerBound covers
     * the time after it. onStop clears both.
     */
    private boolean playerBound = false,
                    playerBinding = false,
                    autoPlayPending,
                    configChanging;
    /**
     * Track to auto-play once. -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * cacheStarted marks that the cache service was started and bound in onStart. cacheBound is
     * set on connection. onStop clears both.
     */
    private boolean cacheBound,
                    cacheStarted;
    
    /**
     * True when the playlist is loaded or expanded by the manager rather than built directly from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * Non-null only between onStart and onStop, like the other three receivers.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Looked up lazily and used by the progress updater, the blink timer and position broadcasts.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Progress bar for the current track. Updates stop while it is null.
     */
    private SeekBar progressBar;
    /**
     * Last status passed to applyColors other than -1.
     */
    private int lastStatus;

    /**
     * Cache service instance from cacheConnection. onStop sets it to null after requesting a save.
     */
    private AudioCacheService cacheService;

    /**
     * Most recently started refresh task. onStop cancels it.
     */
    private CacheRefreshTask cacheRefreshTask;
}
