/*
 * Shows one podcast episode from a playlist and drives its playback and offline caching through
 * two services, an audio player and an audio cache. onStart loads the playlist, shows the track at
 * trackIndex, binds the audio service, starts and binds the cache service, and registers three
 * local broadcast receivers; onStop asks the cache to save, then unbinds and unregisters them.
 * Play, pause, seek and menu actions call a bound service directly, or fall back to startService
 * with an action string when it is not bound. Broadcasts about playback state, position, downloads
 * and cache status come back through the receivers and update the seek bar, time labels, status
 * text, play/pause buttons and options-menu items for the shown episode.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The shown episode is always playlist.getItem(trackIndex), and most checks compare that against
 * the audio service's playlist (isSameAs) and its current index. The screen can therefore show one
 * track while the service plays another, and UI updates from the service apply only when the two
 * agree.
 */
public class Podcast18302_Episode extends AndromoActivity {
    /**
     * Shared by every instance of this screen and created once in the static block below, before
     * any instance exists, so isHelperEnabled can use it from the first call.
     */
    private static AndromoActivity.ActivityHelper activityHelper;
    /**
     * Stays -1 until onCreate resolves it through TrackLabels.getId; showTrack uses it only to
     * build the label passed to Analytics.trackEvent.
     */
    int podcastId;

    /**
     * Index of the shown episode in playlist, or -1 when none has been shown yet. showTrack sets
     * it only after it finds an item at the requested index. onSaveInstanceState stores it under
     * "Track" and onCreate reads it back.
     */
    private int trackIndex;
    private Playlist playlist;
    private boolean shareEnabled;
    /**
     * True only after onServiceConnected receives a non-null service. startAudioService uses it to
     * choose between binding and refreshing the UI.
     */
    private boolean audioServiceConnected;
    /**
     * Set before each bindService call and cleared only in onStop, so it stays true while bound.
     * onStart checks it so a second bind is not made before the first connects, and onStop unbinds
     * whenever it or audioServiceConnected is set.
     */
    private boolean audioBindPending;
    /**
     * Set in onServiceConnected even when the service reference comes back null, so onStop still
     * unbinds that connection.
     */
    private boolean cacheServiceBound;
    /**
     * Set before the cache service is started and bound, and cleared only in onStop's unbind
     * branch, which lets the next onStart start and bind it again.
     */
    private boolean cacheServiceStarted;
    private int headerColor;
    /**
     * Mode used by the play button and the plain Play context entry. The constructor sets STREAM,
     * and each onStart replaces it with PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playMode;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Created in the constructor on the thread that builds the activity. The DELETED cache
     * broadcast uses it to restore the status text after a delay.
     */
    private final Handler handler;
    /**
     * These four items are captured in onCreateOptionsMenu and stay null until the menu exists, so
     * every method that touches them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * The view fields below are looked up lazily on first use. onStop nulls statusText and seekBar
     * so that the next access looks them up again.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private View buttonsView;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static and shared by all instances. While it is false, onPrepareOptionsMenu hides the
     * download, cancel and delete items and onCreateContextMenu leaves out both download entries.
     */
    private static boolean downloadsEnabled;

    /**
     * Its runnable toggles currentTimeText each tick. blinkVisible holds the visibility the next
     * tick will apply and flips after every tick.
     */
    private BlinkTimer blinkTimer;
    private boolean blinkVisible;
    /**
     * Tint for the play/pause icons and the text labels. applyColor recomputes it whenever a color
     * is passed in or derived from the toolbar theme.
     */
    private int themeColor;

    /**
     * One instance of each listener is created per activity. updateButtons swaps them on the
     * buttons area, so tapping that area plays or pauses depending on the current state.
     */
    private PlayClickListener playListener;
    private PauseClickListener pauseListener;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private Runnable progressUpdater;

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    static {
        activityHelper = new AndromoActivity.ActivityHelper();
    }

    public Podcast18302_Episode() {
        this.podcastId = -1;
        this.trackIndex = -1;
        this.shareEnabled = true;
        this.playMode = PlayerType.STREAM;
        this.handler = new Handler();
        // Default tint, kept when applyColor(-1) finds no toolbar theme (resource id 0) to derive
        // a text color from.
        this.themeColor = -536870913;
        this.playListener = new PlayClickListener();
        this.pauseListener = new PauseClickListener();
        // Reconciles this screen's playlist with the one the audio service already holds, then
        // brings the UI in line with the service's state.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is cast to ServiceBinder and its serviceRef read. A null result
                // returns early and leaves audioServiceConnected false, but audioBindPending is
                // still set, so onStop still unbinds.
                Podcast18302_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                if (Podcast18302_Episode.this.audioService == null) {
                    return;
                }
                Podcast18302_Episode.this.audioServiceConnected = true;
                // Runs before any playlist reconciliation, so the seek bar reflects the service as
                // it stands at connect time.
                Podcast18302_Episode.this.refreshPlaybackUi();
                // If this screen has a playlist, one of four cases applies. If the service holds
                // the same playlist, the service's instance is adopted. If it holds a different
                // one and is not Preparing, Playing or Paused, ours replaces it. If the service
                // has none or an empty one, ours is handed over. If it is busy with a different
                // playlist, it is left alone.
                if (Podcast18302_Episode.this.playlist != null) {
                    final Playlist servicePlaylist = Podcast18302_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Podcast18302_Episode.this.playlist.isSameAs(servicePlaylist)) {
                            // Adopting the service's own object means later getCurrentIndex calls
                            // on playlist follow the track the service is actually on.
                            Podcast18302_Episode.this.playlist = servicePlaylist;
                        }
                        else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            Podcast18302_Episode.this.audioService.setPlaylist(Podcast18302_Episode.this.playlist);
                            // The value 2 is the same one the bind and play intents send as
                            // PLAYER_TYPE and the one AudioServiceReceiver requires in
                            // STATE_CHANGED broadcasts.
                            Podcast18302_Episode.this.audioService.playerType = 2;
                        }
                    }
                    else {
                        Podcast18302_Episode.this.audioService.setPlaylist(Podcast18302_Episode.this.playlist);
                        Podcast18302_Episode.this.audioService.playerType = 2;
                    }
                    // Several menu items depend on audioService, which is only now set, so the
                    // menu is rebuilt through onPrepareOptionsMenu.
                    Podcast18302_Episode.this.invalidateOptionsMenu();
                    // If the service is paused on the shown track (same index and same item), the
                    // elapsed time starts blinking, the same way a Paused broadcast makes it
                    // blink.
                    if (Podcast18302_Episode.this.audioService != null && Podcast18302_Episode.this.playlist.getCurrentIndex() == Podcast18302_Episode.this.trackIndex && Podcast18302_Episode.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        final AudioItem currentItem = Podcast18302_Episode.this.playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(Podcast18302_Episode.this.audioService.getCurrentItem())) {
                            Podcast18302_Episode.this.startBlink();
                        }
                    }
                }
                else {
                    // Without a playlist of its own, this screen adopts the service's playlist
                    // only when it is non-empty, the player type is 2, and its id equals this
                    // class name or is contained in it. It then shows the service's current track.
                    // For example, an id of "Podcast18302" is contained in this class's fully
                    // qualified name.
                    final Playlist servicePlaylist = Podcast18302_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast18302_Episode.this.audioService.playerType == 2) {
                        final String name = Podcast18302_Episode.this.getClass().getName();
                        if (name.equals(servicePlaylist.id) || name.contains(servicePlaylist.id)) {
                            Podcast18302_Episode.this.playlist = servicePlaylist;
                            Podcast18302_Episode.this.showTrack(Podcast18302_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the reference and the connected flag are dropped. audioBindPending keeps
                // its value, so onStop still calls unbindService for this connection.
                Podcast18302_Episode.this.audioServiceConnected = false;
                Podcast18302_Episode.this.audioService = null;
            }
        };
        // When the cache service connects, this selects the cache files and refreshes the
        // cache-dependent parts of the shown track.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Podcast18302_Episode.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Podcast18302_Episode.this.cacheServiceBound = true;
                if (Podcast18302_Episode.this.cacheService == null) {
                    return;
                }
                // The same two calls run again in onStart when the service is already bound.
                // AudioCacheServiceReceiver compares LOADED broadcasts against these two file
                // names.
                Podcast18302_Episode.this.cacheService.selectCache("audio_cache.dat");
                Podcast18302_Episode.this.cacheService.loadForMerge("Podcast18302_cache.dat");
                if (Podcast18302_Episode.this.playlist != null) {
                    final AudioItem item = Podcast18302_Episode.this.playlist.getItem(Podcast18302_Episode.this.trackIndex);
                    if (item != null) {
                        // Status text shows the cache state of the shown item, for example a
                        // downloaded or cancelled label.
                        Podcast18302_Episode.this.refreshCacheStatus(item.uri);
                        // The saved position from the cache goes onto the seek bar only when the
                        // service is not on this track. When it is, refreshPlaybackUi has already
                        // written the live position, and a stored value would overwrite it.
                        boolean isCurrentTrack = false;
                        if (Podcast18302_Episode.this.audioService != null) {
                            if (Podcast18302_Episode.this.playlist.isSameAs(Podcast18302_Episode.this.audioService.getPlaylist()) && Podcast18302_Episode.this.audioService.getPlaylist().getCurrentIndex() == Podcast18302_Episode.this.trackIndex) {
                                isCurrentTrack = true;
                            }
                            if (!isCurrentTrack) {
                                Podcast18302_Episode.this.restoreDownloadProgress(item.uri);
                            }
                        }
                        else {
                            Podcast18302_Episode.this.restoreDownloadProgress(item.uri);
                        }
                    }
                    // Called after the item checks and outside them, so the download items are
                    // hidden again even when no item exists at trackIndex.
                    Podcast18302_Episode.this.updateDownloadMenuItems();
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Podcast18302_Episode.this.cacheServiceBound = false;
                Podcast18302_Episode.this.cacheService = null;
            }
        };
        // Each tick writes blinkVisible to the elapsed-time label and then flips it. Starting from
        // false, the first tick hides the label and the second shows it. Nothing happens until
        // setCurrentTime has looked up the label.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Podcast18302_Episode.this.currentTimeText != null) {
                    if (Podcast18302_Episode.this.blinkVisible) {
                        Podcast18302_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
                    }
                    else {
                        Podcast18302_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
                    }
                    Podcast18302_Episode.this.blinkVisible = !Podcast18302_Episode.this.blinkVisible;
                }
            }
        });
        // Progress loop started from refreshPlaybackUi. While the service is playing or paused, it
        // writes the service position into the seek bar when the shown track is current. It
        // reposts itself on the seek bar every 1000 ms only while playing, so after a pause one
        // more run ends the loop. Once onStop nulls seekBar, the next run stops without reposting.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Podcast18302_Episode.this.seekBar != null && Podcast18302_Episode.this.audioService != null && (Podcast18302_Episode.this.audioService.isPlaying() || Podcast18302_Episode.this.audioService.isPaused())) {
                    final boolean isCurrentTrack = Podcast18302_Episode.this.playlist != null && Podcast18302_Episode.this.playlist.isSameAs(Podcast18302_Episode.this.audioService.getPlaylist()) && Podcast18302_Episode.this.audioService.getPlaylist().getCurrentIndex() == Podcast18302_Episode.this.trackIndex;
                    if (isCurrentTrack) {
                        final int position = Podcast18302_Episode.this.audioService.getCurrentPosition();
                        // A position of 0 or less is shown as 0:00 rather than passed to
                        // TimeFormatter.
                        if (position > 0) {
                            Podcast18302_Episode.this.seekBar.setProgress(position);
                            Podcast18302_Episode.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            Podcast18302_Episode.this.seekBar.setProgress(0);
                            Podcast18302_Episode.this.setCurrentTime("0:00");
                        }
                    }
                    // Checked outside the current-track test, so the loop keeps running while the
                    // service plays another track, but it writes nothing to this screen.
                    if (Podcast18302_Episode.this.audioService.isPlaying()) {
                        Podcast18302_Episode.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        };
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Podcast18302_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // This layout must contain the music_controls stub and the view ids looked up throughout
        // this class; every lookup checks for null, so a missing view is skipped.
        this.setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Must be set before onStart, which registers all three receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Podcast18302_activity_title);
        // Inflates episode_controls in place of the music_controls stub. With NO_ID, the inflated
        // root keeps the id from its own layout instead of taking the stub's id.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause buttons get click listeners and are registered for context menus, so a
        // long press on either opens onCreateContextMenu. The buttons area below gets the same
        // context-menu registration.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playListener);
            this.registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseListener);
            this.registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }
        // Resolved once per instance; the constructor leaves it at -1 so this lookup runs on first
        // create.
        if (this.podcastId == -1) {
            this.podcastId = TrackLabels.getId(this, "com.dalvitix.dev3.englishaudiobible.Podcast18302");
        }
        // The restored index is kept in trackIndex even when no playlist exists yet; onStart then
        // shows it, because onStart prefers a set trackIndex over the intent's TRACK_INDEX.
        if (bundle != null) {
            this.trackIndex = bundle.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }
        // Takes the index from the launching intent's TRACK_INDEX extra when nothing was restored;
        // -1 means the intent named no track, and showTrack ignores it because getItem finds
        // nothing.
        if (this.playlist != null && this.trackIndex == -1) {
            final Intent intent = this.getIntent();
            if (intent != null) {
                final int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast18302_PlaylistManager.getLoadedPlaylist();
                this.showTrack(index);
            }
        }
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 makes applyColor derive the tint from the toolbar theme instead of using a
        // given color.
        this.applyColor(-1);
    }

    /**
     * A themeColor of -1 means derive the color from the toolbar theme. If that theme resolves to
     * 0, the previous themeColor is kept. Any other value is used as is. SRC_IN keeps each icon's
     * shape and replaces its color. Five text labels get the same color.
     */
    private void applyColor(final int themeColor) {
        if (themeColor == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.themeColor = themeColor;
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.themeColor);
        }
        final TextView statusView = (TextView) this.findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(this.themeColor);
        }
        final TextView timeTotalView = (TextView) this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.themeColor);
        }
        final TextView trackView = (TextView) this.findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(this.themeColor);
        }
        final TextView dateView = (TextView) this.findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(this.themeColor);
        }
    }

    @Override
    protected final void applyColors(final int headerColor, final int textColor) {
        // A headerColor of -1 leaves both backgrounds unchanged. textColor goes straight to
        // applyColor, so -1 there also means the color is derived from the theme.
        if (headerColor != -1) {
            this.headerColor = headerColor;
            final LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.headerColor);
            }
            final LinearLayout headerLayout = (LinearLayout) this.findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.headerColor);
            }
        }
        this.applyColor(textColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The playlist comes from Podcast18302_PlaylistManager only when this screen has none. It
        // may still be null, and then no track is shown and most actions return early.
        if (this.playlist == null) {
            this.playlist = Podcast18302_PlaylistManager.getLoadedPlaylist();
        }
        if (this.playlist != null) {
            // A set trackIndex, whether restored or shown earlier, wins over the intent, so
            // returning to this screen keeps the same episode even if the original intent named
            // another.
            if (this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
            else {
                final Intent intent = this.getIntent();
                if (intent != null) {
                    final int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        this.showTrack(index);
                    }
                }
            }
        }
        // Read again on every start, so a mode changed in PodcastPreferences applies when the user
        // comes back from that screen.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds once per start. The pending flag stops a second bind if onStart runs again before
        // the connection arrives. BIND_AUTO_CREATE creates the service if it is not running, and
        // the intent carries the START action and PLAYER_TYPE 2.
        if (!this.audioServiceConnected && !this.audioBindPending) {
            this.audioBindPending = true;
            final Intent audioIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it. When it is already bound with a live reference, only the cache files are selected
        // and loaded again. A start that is still waiting for its connection does neither.
        if (!this.cacheServiceBound && !this.cacheServiceStarted) {
            this.cacheServiceStarted = true;
            final Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (this.cacheServiceBound && this.cacheService != null) {
            this.cacheService.selectCache("audio_cache.dat");
            this.cacheService.loadForMerge("Podcast18302_cache.dat");
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so every start/stop pair registers exactly once. Broadcasts
        // arriving while stopped are not seen, which is why onStart ends by refreshing from the
        // service directly.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }
        // Often the service is not yet connected here, and the call does nothing. The audio
        // connection callback repeats it once the service arrives.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, including those in onStart, read the new
            // intent. A newly loaded playlist replaces the old one, but a null result keeps the
            // current one.
            this.setIntent(intent);
            final Playlist loadedPlaylist = Podcast18302_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                this.playlist = loadedPlaylist;
            }
            final int index = intent.getIntExtra("TRACK_INDEX", -1);
            // showTrack also updates trackIndex, so the next onStart keeps this new episode
            // instead of the previous one.
            if (index != -1) {
                this.showTrack(index);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs before the unbinding below, while cacheService still holds the bound reference,
        // which may be null if the service never connected.
        AudioCacheService.requestSave(this, this.cacheService);
        // Unbinding is done while connected or binding. unbindService on a connection that is not
        // registered throws IllegalArgumentException.
        if (this.audioServiceConnected || this.audioBindPending) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceConnected = false;
            this.audioBindPending = false;
            this.audioService = null;
        }
        // Only a completed cache binding is undone here. Clearing cacheServiceStarted lets the
        // next onStart start and bind the service again.
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceStarted = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Both views are looked up again on next use. A nulled seekBar also makes the progress
        // loop end on its next tick.
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped before super.onDestroy so no further ticks change the label of a
        // destroyed screen.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate with bundle.getInt("Track"). Because it is always written, the -1
        // for "no track" survives the round trip.
        bundle.putInt("Track", this.trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        // The menu items are cached here for later visibility updates. Share is promoted to the
        // action bar with an icon while shareEnabled is true (the constructor sets it to true),
        // and removed otherwise.
        menuInflater.inflate(R.menu.podcast_episode_options_menu,
                menu);
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Go-to-current-track is visible only when the service holds this playlist, its current
        // index is set, and that index differs from the shown one. For example, with the service
        // on index 4, showing index 2 makes it visible, and showing index 4 hides it.
        if (this.gotoTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                this.gotoTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            }
            else {
                this.gotoTrackItem.setVisible(false);
            }
        }
        // With downloads enabled and both cache service and playlist present, three rules apply.
        // Download shows for a remote, uncached item that canDownload allows. Cancel shows for a
        // remote, uncached item that is queued or downloading. Delete shows for a remote item that
        // is cached. Otherwise all three are hidden.
        if (Podcast18302_Episode.downloadsEnabled && this.cacheService != null && this.playlist != null) {
            final String currentFileName = this.getCurrentFileName();
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            final boolean remoteNotCached = item != null && item.isRemote() && !this.cacheService.getItem(currentFileName).cached;
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(remoteNotCached && this.canDownload(currentFileName));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(remoteNotCached && this.isDownloading(currentFileName));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(item != null && item.isRemote() && this.cacheService.getItem(this.getCurrentFileName()).cached);
            }
        }
        else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Jumps the screen to whichever playlist index is current. -1 means no track is
            // current and shows a toast instead; without a playlist a different toast appears.
            case R.id.goto_current_track: {
                if (this.playlist != null) {
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.showTrack(currentIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            // The bound service downloads directly. When unbound, a DOWNLOAD action starts the
            // service with the shown item's uri and AUTOPLAY false. getCurrentFileName returns an
            // empty string when no item is shown.
            case R.id.download: {
                if (this.cacheService != null) {
                    this.cacheService.download(this.getCurrentFileName(), false);
                }
                else {
                    final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", this.getCurrentFileName());
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                return true;
            }
            // Cancelling has no intent fallback, so it does nothing while the cache service is not
            // bound.
            case R.id.cancel_download: {
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFileName());
                }
                return true;
            }
            case R.id.delete: {
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(this.getCurrentFileName());
                }
                else {
                    final Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", this.getCurrentFileName());
                    this.startService(deleteIntent);
                }
                return true;
            }
            // Runs only when the service holds this playlist. It seeks the service to 0 and stores
            // 0 as the saved progress of the service's current item, which may differ from the
            // shown one. The seek bar is reset only when the shown track is the current one.
            case R.id.rewind: {
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        final AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Stop goes through startService with the STOP action rather than a direct call, even
            // when the service is bound.
            case R.id.stop: {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }
                return true;
            }
            // Builds "title (details) uri", where details lists author, album and a short
            // formatted date in that order, separated by commas. For example, title "Ep", author
            // "A", no album, and a parsable date give "Ep (A, <date>) <uri>". Album only gives "Ep
            // (B) <uri>". A date that DateParser cannot parse, with nothing else, leaves "Ep ()
            // <uri>".
            case R.id.share: {
                String shareText = "";
                String sharedTitle = this.getTitle().toString();
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        String title = item.title;
                        final String author = item.artist;
                        final String album = item.album;
                        final String pubDate = item.date;
                        final boolean hasAuthor = author != null && author.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if (hasAuthor || hasAlbum || hasDate) {
                            String details = title + " (";
                            if (hasAuthor) {
                                details = details + author;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    final Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    final Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                final Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        shareText = title + " " + item.uri;
                    }
                    // With a playlist, the activity title is replaced by shareText; if no item
                    // sits at trackIndex, that is the empty string.
                    sharedTitle = shareText;
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                // The listening_to string is formatted with the built text and sent as a
                // plain-text ACTION_SEND; startActivity goes straight to the matching apps.
                shareIntent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, sharedTitle));
                this.startActivity(shareIntent);
                return true;
            }
            case R.id.preferences: {
                // On returning from preferences, onStart reads the play mode again.
                this.startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    /**
     * Adds the entry with group 0 and order 0, and only when that id is not already in the menu,
     * so no entry appears twice.
     */
    private static void addContextItem(final ContextMenu contextMenu, final int itemId, final int titleRes) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleRes);
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        // Checked after super, which has already received the same menu object.
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without both a cache service and a playlist, only the header title is set and the menu
        // has no entries.
        if (this.cacheService != null && this.playlist != null) {
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            // For a remote, uncached item, the menu offers these entries: download-and-play (11)
            // and download (12) when downloads are enabled and canDownload allows; cancel (13)
            // while queued or downloading; stream (14); pause (16) while the shown track plays;
            // stop (17) while it plays or is paused.
            if (item != null && item.isRemote() && !this.cacheService.getItem(this.getCurrentFileName()).cached) {
                if (Podcast18302_Episode.downloadsEnabled && this.canDownload(this.getCurrentFileName())) {
                    addContextItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addContextItem(contextMenu, 12, R.string.audio_context_menu_download);
                }
                if (this.isDownloading(this.getCurrentFileName())) {
                    addContextItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }
                final String currentFileName = this.getCurrentFileName();
                boolean canStream = false;
                if (this.cacheService != null) {
                    final CacheItem.CacheState status = this.cacheService.getState(currentFileName);
                    // Streaming is offered only when the cache entry is in none of these five
                    // states, so an item already streaming, downloading, downloaded, playing or
                    // paused gets no stream entry.
                    if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED) {
                        canStream = true;
                    }
                }
                if (canStream) {
                    addContextItem(contextMenu, 14, R.string.audio_context_menu_stream);
                }
                if (this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                    addContextItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addContextItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (this.audioService != null) {
                if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                    addContextItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
                if (this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                    addContextItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addContextItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                addContextItem(contextMenu, 15, R.string.audio_context_menu_play);
            }
            // Rewind (18) appears whenever the seek bar shows progress above 0, which includes a
            // saved position on a track that is not playing.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addContextItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete (19) is added after every branch above, so a cached item offers it alongside
            // play.
            if (this.cacheService.getItem(this.getCurrentFileName()).cached) {
                addContextItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Entry 15 plays in the mode set by the preference; entry 14 always streams. Both
            // report the same event to Analytics.
            case 15: {
                this.playWithMode(this.playMode);
                this.getString(R.string.Podcast18302_activity_title);
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast18302");
                break;
            }
            case 14: {
                this.playWithMode(PlayerType.STREAM);
                this.getString(R.string.Podcast18302_activity_title);
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast18302");
                break;
            }
            case 16: {
                // Pause acts only when the shown track is the service's current one; pausePlayback
                // repeats the same check.
                if (this.isCurrentTrackActive()) {
                    this.pausePlayback();
                    break;
                }
                break;
            }
            case 17: {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                    break;
                }
                break;
            }
            // Download-and-play. A PendingIntent from Podcast18302.buildPlayIntent, with a fresh
            // request code from RequestCodes.next, goes to the cache service. With the service
            // bound it is passed to startDownload. Otherwise it is sent as AUTOPLAY_INTENT in a
            // DOWNLOAD intent with AUTOPLAY true. No item at trackIndex means nothing is sent.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        final int requestId = RequestCodes.next();
                        final PendingIntent playIntent = Podcast18302.buildPlayIntent(this, this.playlist, this.trackIndex, item.title, requestId);
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(this.getCurrentFileName(), false, true, playIntent);
                        }
                        else {
                            final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", this.getCurrentFileName());
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playIntent);
                            this.startService(intent);
                        }
                        this.getString(R.string.Podcast18302_activity_title);
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast18302");
                    }
                    break;
                }
                break;
            }
            case 12: {
                if (this.cacheService != null) {
                    this.cacheService.download(this.getCurrentFileName(), false);
                    break;
                }
                final Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", this.getCurrentFileName());
                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                break;
            }
            case 13: {
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFileName());
                    break;
                }
                break;
            }
            case 19: {
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(this.getCurrentFileName());
                    break;
                }
                final Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", this.getCurrentFileName());
                this.startService(deleteIntent);
                break;
            }
            // Same steps as the options-menu rewind: the service seeks to 0, the service's current
            // item gets saved progress 0, and the seek bar is reset only for the current track.
            case 18: {
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        final AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                        break;
                    }
                    break;
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Reached for every id handled above, so each counts as consumed even when its guard did
        // nothing.
        return true;
    }

    /**
     * Looked up again after onStop nulls the field; returns null while the layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * True when the bound service holds this playlist, whichever track it is on. For example, with
     * the service on index 3 and the screen on index 5, this is true but isCurrentTrackActive is
     * false.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean isCurrentTrackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.getPlaylist().getCurrentIndex() == this.trackIndex;
    }

    /**
     * False while the cache service is unbound. Any state other than queued, downloading,
     * downloaded or playing allows a download, so paused, streaming, cancelled or failed entries
     * can be downloaded.
     */
    private boolean canDownload(final String uri) {
        if (this.cacheService == null) {
            return false;
        }
        final CacheItem.CacheState status = this.cacheService.getState(uri);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Queued counts as downloading here. updateDownloadMenuItems checks only DOWNLOADING when it
     * shows the cancel item.
     */
    private boolean isDownloading(final String uri) {
        if (this.cacheService == null) {
            return false;
        }
        final CacheItem.CacheState status = this.cacheService.getState(uri);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Acts only on the service's current track. The cache entry is marked PAUSED first, then the
     * PAUSE action goes through startService.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.getPlaylist().getCurrentIndex() == this.trackIndex) {
            if (this.cacheService != null) {
                this.cacheService.setState(this.getCurrentFileName(), CacheItem.CacheState.PAUSED);
            }
            this.startService(new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns the seek bar position, in the units its max was set in (item.duration * 1000 in
     * showTrack), or 0 without a seek bar. playWithMode sends it as SEEK_TO.
     */
    private int getSeekProgress() {
        if (this.getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    private void playWithMode(final PlayerType playerType) {
        // An invalid index or missing playlist returns without touching either service.
        if (this.playlist == null || !this.playlist.isValidIndex(this.trackIndex)) {
            return;
        }
        // When bound, the service gets this playlist, player type 2 and auto-resume before the
        // PLAY intent arrives. When unbound, only the intent's TRACK_INDEX and PLAYER_TYPE extras
        // carry the choice.
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setAutoResume(true);
        }
        final AudioItem item = this.playlist.getItem(this.trackIndex);
        // Only asset items and remote items that are not live streams are handled. An asset plays
        // at once from the seek-bar position. A remote item needs the cache service: a cached copy
        // plays directly; an uncached one streams in STREAM mode or is downloaded in any other
        // mode.
        if (item != null) {
            if (item.isAsset() || item.isAsset()) {
                final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
                // Resuming starts from wherever the seek bar shows, and the same position is
                // stored in the cache as saved progress.
                final int seekProgress = this.getSeekProgress();
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekProgress);
                if (this.cacheService != null) {
                    this.cacheService.setProgress(item.uri, seekProgress);
                }
                this.showCacheStatus(CacheItem.CacheState.PLAYING);
                this.startAudioService(intent);
            }
            else if (!item.type.isLiveStream() && item.isRemote()) {
                if (this.cacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }
                if (this.cacheService.getItem(item.uri).cached) {
                    final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
                    final int seekProgress = this.getSeekProgress();
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekProgress);
                    this.cacheService.setProgress(item.uri, seekProgress);
                    // The label says STREAMING when the service is already streaming this same
                    // item, since playback keeps that source; otherwise it says PLAYING.
                    if (this.audioService != null && this.audioService.getCurrentItem() != null && this.isCurrentItem(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                        this.showCacheStatus(CacheItem.CacheState.STREAMING);
                    }
                    else {
                        this.showCacheStatus(CacheItem.CacheState.PLAYING);
                    }
                    this.startAudioService(intent);
                }
                else if (playerType == PlayerType.STREAM) {
                    final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
                    final int seekProgress = this.getSeekProgress();
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekProgress);
                    this.cacheService.setProgress(item.uri, seekProgress);
                    // The reverse of the cached case: if the service is already playing this item
                    // and not streaming, the label keeps PLAYING; any other case shows STREAMING.
                    if (this.audioService != null && this.audioService.getCurrentItem() != null && this.isCurrentItem(this.audioService.getCurrentItem().uri) && !this.audioService.isStreaming()) {
                        this.showCacheStatus(CacheItem.CacheState.PLAYING);
                    }
                    else {
                        this.showCacheStatus(CacheItem.CacheState.STREAMING);
                    }
                    this.startAudioService(intent);
                }
                else if (this.canDownload(item.uri)) {
                    final String uri = item.uri;
                    if (uri != null && uri.length() > 0) {
                        if (CacheSettings.isCacheEnabled()) {
                            this.cacheService.setProgress(item.uri, this.getSeekProgress());
                            if (!this.cacheService.download(uri, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * The empty string stands for "no shown item". The receivers require a non-empty uri before
     * comparing, so an empty name never matches a broadcast.
     */
    private String getCurrentFileName() {
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Null or empty uris are rejected first, so nothing matches while no item is shown.
     */
    private boolean isCurrentItem(final String uri) {
        return uri != null && uri.length() > 0 && uri.equals(this.getCurrentFileName());
    }

    private void showCacheStatus(final CacheItem.CacheState cacheState) {
        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            // STOPPED and READY clear the label; every other state shows its own label from
            // getLabel.
            if (cacheState != CacheItem.CacheState.STOPPED && cacheState != CacheItem.CacheState.READY) {
                this.statusText.setText(cacheState.getLabel(this));
            }
            else {
                this.statusText.setText("");
            }
        }
    }

    /**
     * Writes free text such as buffering, byte counts or errors. The next showCacheStatus call
     * replaces it.
     */
    private void setStatusMessage(final String text) {
        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(text);
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * An index with no item returns before trackIndex changes, so the screen keeps its previous
     * episode.
     */
    private void showTrack(final int trackIndex) {
        if (this.playlist == null) {
            return;
        }
        final AudioItem item = this.playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        // Set before any other work because getCurrentFileName, the menu updates and the state
        // checks below all read trackIndex.
        this.trackIndex = trackIndex;
        final String title = item.title;
        final String description = item.description;
        String dateText = "";
        // A parsable date becomes a relative span with minute resolution and abbreviated units and
        // months. A date DateParser rejects is shown as the raw string, and an empty one hides the
        // date view.
        if (item.date != null && item.date.length() > 0) {
            final Date published = DateParser.parse(item.date);
            final Date now = new Date();
            if (published != null) {
                dateText = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                dateText = item.date;
            }
        }
        final TextView titleView = (TextView) this.findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }
        final TextView trackView = (TextView) this.findViewById(R.id.track_text);
        if (this.trackIndex != -1 && this.playlist != null) {
            // The position is shown 1-based: trackIndex 0 in a 10-item playlist passes 1 and 10 to
            // the x_of_y string.
            final String positionText = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
            if (trackView != null) {
                trackView.setText(positionText);
                trackView.setVisibility(View.VISIBLE);
            }
        }
        else if (trackView != null) {
            trackView.setVisibility(View.GONE);
        }
        final TextView dateView = (TextView) this.findViewById(R.id.date_text);
        if (dateText == null || dateText.length() <= 0) {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }
        else if (dateView != null) {
            dateView.setText(dateText);
            dateView.setVisibility(View.VISIBLE);
        }
        final TextView descriptionView = (TextView) this.findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A null description shows the no_description string; an empty one is shown as empty.
            if (description != null) {
                descriptionView.setText(description);
            }
            else {
                descriptionView.setText(this.getString(R.string.no_description));
            }
        }
        final TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
        final View artistLine = this.findViewById(R.id.artist_line);
        final TextView artistText = (TextView) this.findViewById(R.id.artist_text);
        if ("".length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText("");
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        this.refreshCacheStatus(item.uri);
        final String uri = item.uri;
        CacheItem.CacheState cacheState;
        // NONE is used while the cache service is unbound, so the download progress bar is hidden
        // unless a download is known to be running.
        if (this.cacheService != null) {
            cacheState = this.cacheService.getState(uri);
        }
        else {
            cacheState = CacheItem.CacheState.NONE;
        }
        if (cacheState != CacheItem.CacheState.DOWNLOADING) {
            this.hideDownloadProgress();
        }
        this.restoreDownloadProgress(item.uri);
        // A duration of 0 leaves the total time and seek max as they were. Otherwise the seek max
        // is the duration times 1000, so a 90-second item sets a max of 90000.
        if (item.duration > 0) {
            this.setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (this.getSeekBar() != null) {
                this.seekBar.setMax(item.duration * 1000);
            }
        }
        this.updateGotoItem();
        this.updateDownloadMenuItems();
        // Mirrors the service state for the shown track. Playing refreshes the seek bar and stops
        // blinking. Paused starts blinking. Stopped resets the bar. Preparing shows buffering for
        // a remote item without a cached copy. The button state follows the service's isPlaying.
        if (this.audioService != null) {
            this.updateButtons(this.audioService.isPlaying());
            final AudioService.PlaybackState state = this.audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                this.refreshPlaybackUi();
                this.stopBlink();
                // resolveCacheState prefers the cache entry's own state and uses PLAYING only when
                // the entry has none.
                this.showCacheStatus(this.resolveCacheState(this.getCurrentFileName(), CacheItem.CacheState.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused) {
                this.startBlink();
                this.showCacheStatus(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                this.resetSeekBar();
                this.stopBlink();
                this.showCacheStatus(this.resolveCacheState(this.getCurrentFileName(), CacheItem.CacheState.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                this.stopBlink();
                if (this.playlist != null) {
                    final AudioItem shownItem = this.playlist.getItem(this.trackIndex);
                    if (shownItem != null && shownItem.isRemote() && (this.cacheService == null || !this.cacheService.getItem(shownItem.uri).cached)) {
                        this.setStatusMessage(this.getString(R.string.buffering));
                    }
                }
            }
        }
        this.getString(R.string.Podcast18302_activity_title);
        // Each shown track is reported with a category built from the TrackLabels label for
        // podcastId and the track title.
        Analytics.trackEvent("Podcast (" + TrackLabels.getLabel(this, this.podcastId) + ")", "Show Track", title);
    }

    /**
     * Go-to is shown when the service holds this playlist and its current index differs from
     * trackIndex. The menu is invalidated only when visibility actually changes, which avoids
     * needless rebuilds from broadcasts.
     */
    private void updateGotoItem() {
        if (this.gotoTrackItem != null) {
            final boolean visible = this.gotoTrackItem.isVisible();
            boolean showGoto = false;
            if (this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive()) {
                showGoto = !(this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex);
            }
            if (visible != showGoto) {
                this.gotoTrackItem.setVisible(showGoto);
                this.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Uses the same rules as onPrepareOptionsMenu, except that cancel shows only for DOWNLOADING
     * and downloadsEnabled is not checked here. invalidateOptionsMenu runs only when an item
     * changed, and it then reapplies onPrepareOptionsMenu's own rules.
     */
    private void updateDownloadMenuItems() {
        boolean changed = false;
        if (this.cacheService != null && this.playlist != null) {
            final String currentFileName = this.getCurrentFileName();
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            final boolean remoteNotCached = item != null && item.isRemote() && !this.cacheService.getItem(currentFileName).cached;
            if (this.downloadItem != null) {
                final boolean visible = this.downloadItem.isVisible();
                final boolean showDownload = remoteNotCached && this.canDownload(currentFileName);
                if (visible != showDownload) {
                    this.downloadItem.setVisible(showDownload);
                    changed = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                final boolean visible = this.cancelDownloadItem.isVisible();
                final boolean showCancel = remoteNotCached && this.cacheService != null && this.cacheService.getState(currentFileName) == CacheItem.CacheState.DOWNLOADING;
                if (visible != showCancel) {
                    this.cancelDownloadItem.setVisible(showCancel);
                    changed = true;
                }
            }
            if (this.deleteItem != null) {
                final boolean visible = this.deleteItem.isVisible();
                final boolean showDelete = item != null && item.isRemote() && this.cacheService.getItem(this.getCurrentFileName()).cached;
                if (visible != showDelete) {
                    this.deleteItem.setVisible(showDelete);
                    changed = true;
                }
            }
        }
        else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            this.invalidateOptionsMenu();
        }
    }

    /**
     * Returns the cache service's state for uri unless it is NONE or the service is unbound; then
     * the given fallback is returned. For example, a downloaded entry during playback yields
     * DOWNLOADED rather than PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(final String uri, final CacheItem.CacheState cacheState) {
        CacheItem.CacheState status;
        if (this.cacheService != null) {
            status = this.cacheService.getState(uri);
        }
        else {
            status = CacheItem.CacheState.NONE;
        }
        if (status != CacheItem.CacheState.NONE) {
            return status;
        }
        return cacheState;
    }

    /**
     * Does nothing while the cache service is unbound, so the status text keeps whatever it showed
     * before.
     */
    private void refreshCacheStatus(final String uri) {
        if (this.cacheService != null) {
            this.showCacheStatus(this.cacheService.getState(uri));
        }
    }

    /**
     * Puts the position saved in the cache for uri onto the seek bar and time label. A saved value
     * of 0 or less leaves both untouched.
     */
    private void restoreDownloadProgress(final String uri) {
        if (this.cacheService != null) {
            final int position = this.cacheService.getProgress(uri);
            if (position > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(position);
                this.setCurrentTime(TimeFormatter.format(position));
            }
        }
    }

    /**
     * The time label is reset to 0:00 even when the layout has no seek bar.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * seekBar is always looked up again here, not lazily. When the service has a track and it is
     * the shown one, max, position and total come from the service, and the progress loop starts
     * if playing. Otherwise the position saved in the cache is shown.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            final boolean isCurrentTrack = this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.getPlaylist().getCurrentIndex() == this.trackIndex;
            if (this.audioService.hasTrack() && isCurrentTrack) {
                this.seekBar.setMax(this.audioService.getDuration());
                final int position = this.audioService.getCurrentPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                final int duration = this.audioService.getDuration();
                if (duration > 0) {
                    this.setTotalTime(TimeFormatter.format(duration));
                }
                else {
                    // A duration of 0 or less from the service shows 0:00 as the total.
                    this.setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                AudioItem item;
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                }
                else {
                    item = null;
                }
                if (this.cacheService != null && item != null) {
                    final int savedPosition = this.cacheService.getProgress(item.uri);
                    if (savedPosition > 0) {
                        this.seekBar.setProgress(savedPosition);
                        this.setCurrentTime(TimeFormatter.format(savedPosition));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                else {
                    // Without a cache service or item, only the bar is reset and the time label
                    // keeps its text.
                    this.seekBar.setProgress(0);
                }
            }
            // A fresh listener is installed on each call. Only user drags act: they seek the
            // service when the shown track is current. In every case they update the time label
            // and the cache's saved progress, so a later play starts from the dragged spot.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Podcast18302_Episode.this.audioService != null) {
                        final boolean isCurrentTrack = Podcast18302_Episode.this.playlist != null && Podcast18302_Episode.this.playlist.isSameAs(Podcast18302_Episode.this.audioService.getPlaylist()) && Podcast18302_Episode.this.audioService.getPlaylist().getCurrentIndex() == Podcast18302_Episode.this.trackIndex;
                        if (isCurrentTrack) {
                            Podcast18302_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast18302_Episode.this.setCurrentTime(TimeFormatter.format(progress));
                        if (Podcast18302_Episode.this.cacheService != null) {
                            Podcast18302_Episode.this.cacheService.setProgress(Podcast18302_Episode.this.getCurrentFileName(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            // Shows pause only when the service is playing and the shown track is current;
            // otherwise play shows.
            this.updateButtons(this.audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Exactly one of play and pause is visible, and the buttons area gets the matching listener,
     * so a tap there pauses while playing and plays otherwise.
     */
    private void updateButtons(final boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? this.pauseListener : this.playListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * startService runs first so the command is delivered even before a binding exists. When not
     * connected, the bind is made with the same intent and the connection callback refreshes the
     * UI; when connected, the UI is refreshed at once.
     */
    private void startAudioService(final Intent intent) {
        this.startService(intent);
        if (!this.audioServiceConnected) {
            this.audioBindPending = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            this.refreshPlaybackUi();
        }
    }

    // Blinks the elapsed time while playback is paused.
    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Skipped until the time label has been looked up. The label is made visible after the timer
     * stops, because the last tick may have left it invisible.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeText != null) {
            this.blinkTimer.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles playback broadcasts from the audio service: STATE_CHANGED, POSITION_CHANGED,
     * TRACK_CHANGED and ERROR. NOW_PLAYING_TEXT_CHANGED is received but causes no action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                final int playerType = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                final AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.dalvitix.dev3.englishaudiobible.extra.CURRENT_ITEM");
                // State is applied only when the player type is 2, the shown track is the
                // playlist's current one, and the broadcast item matches it. Any other state
                // broadcast resets the seek bar, shows the play button and stops blinking, so
                // another track's state clears this screen's playback display.
                if (playerType == 2 && Podcast18302_Episode.this.playlist != null && audioItem != null && Podcast18302_Episode.this.playlist.getCurrentIndex() == Podcast18302_Episode.this.trackIndex && audioItem.isSameAs(Podcast18302_Episode.this.playlist.getCurrentItem())) {
                    // stateName must be the name of a PlaybackState constant; valueOf throws on
                    // any other value.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    Podcast18302_Episode.this.updateButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        Podcast18302_Episode.this.refreshPlaybackUi();
                        Podcast18302_Episode.this.stopBlink();
                        Podcast18302_Episode.this.showCacheStatus(Podcast18302_Episode.this.resolveCacheState(Podcast18302_Episode.this.getCurrentFileName(), CacheItem.CacheState.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        Podcast18302_Episode.this.startBlink();
                        Podcast18302_Episode.this.showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        Podcast18302_Episode.this.resetSeekBar();
                        Podcast18302_Episode.this.stopBlink();
                        Podcast18302_Episode.this.showCacheStatus(Podcast18302_Episode.this.resolveCacheState(Podcast18302_Episode.this.getCurrentFileName(), CacheItem.CacheState.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        Podcast18302_Episode.this.stopBlink();
                        if (Podcast18302_Episode.this.playlist != null) {
                            final AudioItem item = Podcast18302_Episode.this.playlist.getItem(Podcast18302_Episode.this.trackIndex);
                            if (item != null && item.isRemote() && (Podcast18302_Episode.this.cacheService == null || !Podcast18302_Episode.this.cacheService.getItem(item.uri).cached)) {
                                Podcast18302_Episode.this.setStatusMessage(Podcast18302_Episode.this.getString(R.string.buffering));
                            }
                        }
                    }
                    // The go-to item is refreshed only on Playing, when the service's current
                    // index may have just changed.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        Podcast18302_Episode.this.updateGotoItem();
                    }
                }
                else {
                    Podcast18302_Episode.this.resetSeekBar();
                    Podcast18302_Episode.this.updateButtons(false);
                    Podcast18302_Episode.this.stopBlink();
                }
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the shown item's uri are applied. Each one also becomes the
                // cache's saved progress, so it survives after playback stops.
                final String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILE");
                if (Podcast18302_Episode.this.isCurrentItem(uri)) {
                    final int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    if (Podcast18302_Episode.this.getSeekBar() != null) {
                        Podcast18302_Episode.this.seekBar.setProgress(position);
                        Podcast18302_Episode.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    if (Podcast18302_Episode.this.cacheService != null) {
                        Podcast18302_Episode.this.cacheService.setProgress(uri, position);
                    }
                }
                return;
            }
            if (!"com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                    // The screen follows the service to its new track while it plays this playlist.
                    final int index = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", -1);
                    if (index != Podcast18302_Episode.this.trackIndex && Podcast18302_Episode.this.isPlaylistActive()) {
                        Podcast18302_Episode.this.showTrack(index);
                    }
                    return;
                }
                // Errors are shown only while the service is bound.
                if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action) && Podcast18302_Episode.this.audioService != null) {
                    Podcast18302_Episode.this.showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Follows file downloads for the shown item only; PROGRESS, CANCELLED and ERROR carry the
     * item's uri in FROM_URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast18302_Episode.this.getCurrentFileName())) {
                    final long progressBytes = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows "x of y" and the progress bar is scaled
                    // through toProgressUnits. The bar hides once progress reaches max, for
                    // example when progress and total convert to the same unit count. Without a
                    // total, only the byte count is shown.
                    if (totalBytes > 0L) {
                        Podcast18302_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        final int progress = TimeFormatter.toProgressUnits(progressBytes);
                        final int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (Podcast18302_Episode.this.downloadProgress == null) {
                            Podcast18302_Episode.this.downloadProgress = (ProgressBar) Podcast18302_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast18302_Episode.this.downloadProgress != null) {
                            Podcast18302_Episode.this.downloadProgress.setMax(max);
                            Podcast18302_Episode.this.downloadProgress.setProgress(progress);
                            Podcast18302_Episode.this.downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        Podcast18302_Episode.this.setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast18302_Episode.this.updateDownloadMenuItems();
                }
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast18302_Episode.this.getCurrentFileName())) {
                    Podcast18302_Episode.this.showCacheStatus(CacheItem.CacheState.CANCELLED);
                    Podcast18302_Episode.this.hideDownloadProgress();
                    Podcast18302_Episode.this.updateDownloadMenuItems();
                }
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast18302_Episode.this.getCurrentFileName())) {
                    final String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                    // A non-empty error message from the broadcast is shown verbatim inside
                    // error_message; otherwise the generic ERROR label appears.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast18302_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        Podcast18302_Episode.this.showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    Podcast18302_Episode.this.hideDownloadProgress();
                    Podcast18302_Episode.this.updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Follows cache-service broadcasts for the shown item. DOWNLOADED and ALREADY_IN_CACHE share
     * the branch at the end; the others each update the status text and the download menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILENAME");
                // Only a load of either of the two cache files selected at connect time refreshes
                // the menu.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast18302_cache.dat"))) {
                    Podcast18302_Episode.this.updateDownloadMenuItems();
                }
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast18302_Episode.this.getCurrentFileName())) {
                    Podcast18302_Episode.this.updateDownloadMenuItems();
                }
                return;
            }
            // Both DOWNLOADED and ALREADY_IN_CACHE skip this block and reach the shared handling
            // after it.
            if (!"com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED".equals(action)) {
                    final String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(Podcast18302_Episode.this.getCurrentFileName())) {
                        // The deleted message shows first, and a toast appears at once. After 4500
                        // ms the label returns to PLAYING or PAUSED when the service is in that
                        // state, or otherwise to the entry's cache state.
                        Podcast18302_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                        if (Podcast18302_Episode.this.handler != null) {
                            Podcast18302_Episode.this.handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (Podcast18302_Episode.this.audioService != null) {
                                        if (Podcast18302_Episode.this.audioService.isPlaying()) {
                                            Podcast18302_Episode.this.showCacheStatus(CacheItem.CacheState.PLAYING);
                                        }
                                        else if (Podcast18302_Episode.this.audioService.isPaused()) {
                                            Podcast18302_Episode.this.showCacheStatus(CacheItem.CacheState.PAUSED);
                                        }
                                        else if (Podcast18302_Episode.this.cacheService != null) {
                                            Podcast18302_Episode.this.showCacheStatus(Podcast18302_Episode.this.cacheService.getState(Podcast18302_Episode.this.getCurrentFileName()));
                                        }
                                    }
                                    else if (Podcast18302_Episode.this.cacheService != null) {
                                        Podcast18302_Episode.this.showCacheStatus(Podcast18302_Episode.this.cacheService.getState(Podcast18302_Episode.this.getCurrentFileName()));
                                    }
                                    Podcast18302_Episode.this.updateDownloadMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast18302_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
                else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED".equals(action)) {
                    final String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(Podcast18302_Episode.this.getCurrentFileName())) {
                        Podcast18302_Episode.this.showCacheStatus(CacheItem.CacheState.CANCELLED);
                        Podcast18302_Episode.this.updateDownloadMenuItems();
                    }
                }
                else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR".equals(action)) {
                    final String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(Podcast18302_Episode.this.getCurrentFileName())) {
                        final String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Podcast18302_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            Podcast18302_Episode.this.showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        Podcast18302_Episode.this.updateDownloadMenuItems();
                    }
                }
                else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    final String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILE");
                    if (uri != null && uri.length() > 0 && uri.equals(Podcast18302_Episode.this.getCurrentFileName())) {
                        final String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATUS");
                        if (status != null) {
                            // status must be a CacheItem.CacheState constant name; valueOf throws
                            // on anything else.
                            Podcast18302_Episode.this.showCacheStatus(CacheItem.CacheState.valueOf(status));
                            Podcast18302_Episode.this.updateDownloadMenuItems();
                        }
                    }
                }
                return;
            }
            // Reached for DOWNLOADED and ALREADY_IN_CACHE. The progress bar is hidden, the menu is
            // refreshed and DOWNLOADED is shown before the cache entry is updated.
            final String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(Podcast18302_Episode.this.getCurrentFileName())) {
                Podcast18302_Episode.this.hideDownloadProgress();
                Podcast18302_Episode.this.updateDownloadMenuItems();
                Podcast18302_Episode.this.showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                // The stored position comes from the audio service when it is on the shown track.
                // When it is not, -1 marks "no position", and only the status is stored.
                if (Podcast18302_Episode.this.cacheService != null && Podcast18302_Episode.this.playlist != null) {
                    int position;
                    if (Podcast18302_Episode.this.isCurrentTrackActive()) {
                        position = Podcast18302_Episode.this.audioService.getCurrentPosition();
                    }
                    else {
                        position = -1;
                    }
                    if (position != -1) {
                        Podcast18302_Episode.this.cacheService.setProgressAndState(uri, position, CacheItem.CacheState.DOWNLOADED);
                    }
                    else {
                        Podcast18302_Episode.this.cacheService.setState(uri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
        }
    }

    /**
     * Shared by the play button and, while not playing, the buttons area. It plays in the
     * preference mode and reports an Analytics event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            Podcast18302_Episode.this.playWithMode(Podcast18302_Episode.this.playMode);
            Podcast18302_Episode.this.getString(R.string.Podcast18302_activity_title);
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast18302");
        }
    }

    /**
     * Shared by the pause button and, while playing, the buttons area. pausePlayback ignores the
     * tap unless the shown track is the current one.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            Podcast18302_Episode.this.pausePlayback();
        }
    }
}
