/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching. onStart
 * binds a playback service (AudioService) and a cache service (AudioCacheService) and registers
 * three local broadcast receivers; onStop unbinds and unregisters them all. Each broadcast is
 * matched against the displayed episode's URI from getCurrentUri and routed into the status text,
 * seek bar, play/pause buttons and menu visibility. playlist and currentTrackIndex are the shared
 * state that every handler reads. Play requests go through playEpisode, which either sends a PLAY
 * intent to the playback service or asks the cache to download, and seek positions are stored in
 * the cache so later plays resume there.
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
 * Episode screen for one podcast; most state is tied to the displayed track, and every service
 * reference can be null between onStop and the next connection.
 */
public class Podcast18300_Episode extends AndromoActivity {
    /**
     * Assigned in audioServiceConnection.onServiceConnected and cleared in onStop and
     * onServiceDisconnected, so every use first checks for null or goes through isPlayingPlaylist
     * or isPlayingCurrentTrack, which include that check.
     */
    private AudioService audioService;
    /**
     * True only after the playback connection delivers a non-null service; startPlayIntent binds
     * again only while this is false.
     */
    private boolean serviceBound;
    /**
     * Set when a bind to the playback service is requested and cleared in onStop; together with
     * serviceBound it stops onStart from binding twice while a connection is still pending, and
     * either flag makes onStop unbind.
     */
    private boolean audioStarting;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service reference, set in cacheServiceConnection and cleared in onStop; menu, status
     * and download decisions all fall back to a hidden or NONE result when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cache bind flags; onStart uses them to either bind the cache service or, when it is already
     * bound, reselect the cache files.
     */
    private boolean cacheBound;
    private boolean cacheStarting;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Label id for analytics; -1 means not yet looked up, and onCreate resolves it once from the
     * podcast's class name string.
     */
    int trackLabelId = -1;
    /**
     * The playlist being shown; after the playback service connects it may be replaced by the
     * service's own instance when both represent the same playlist, so their current index is then
     * shared.
     */
    private Playlist playlist;
    /**
     * Flipped on each blink tick to alternate the current time view between visible and invisible.
     */
    private boolean blinkVisible;
    private MenuItem gotoCurrentTrackItem;
    /**
     * Index of the displayed episode in playlist, -1 when none; showTrack sets it only for an
     * index that yields an item, and onSaveInstanceState stores it under "Track".
     */
    private int currentTrackIndex = -1;
    /**
     * Background color for the controls and header, taken from applyColors(int, int) when its menu
     * color is not -1.
     */
    private int themeColor;
    /**
     * These three options menu items are captured in onCreateOptionsMenu and stay null until the
     * menu exists, which is why every visibility update checks them first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * View references below are looked up lazily with findViewById and reused; statusText and
     * seekBar are cleared in onStop so the next access looks them up again.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private View buttonsView;
    private LocalBroadcastManager broadcastManager;
    /**
     * When true the share item is pinned to the action bar; when false it is removed from the
     * menu.
     */
    private boolean shareEnabled = true;
    /**
     * Default play mode, overwritten from PodcastPreferences in onStart; the play button and the
     * Play context item use it, while the Stream context item forces STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Main-thread handler used to restore the status text a few seconds after a deleted-file
     * message.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the control icons and texts; applyColors replaces it with the toolbar text color or
     * an explicit color.
     */
    private int musicControlsColor = 0xdfffffff;
    /**
     * Single instances so updatePlayPause can switch the click target of the buttons area between
     * play and pause without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Receives playback service broadcasts (state, position, track and error) and mirrors them
     * into the controls, but only for events that concern the displayed track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action string; actions not listed here are ignored.
         */
        @Override public void onReceive( final Context context, final Intent intent ) {
            final String action = intent.getAction();

            if( "com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals( action ) ) {
                final String stateName = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.STATE" );
                final int playerType = intent.getIntExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0 );
                final AudioItem item = intent.getParcelableExtra( "com.dalvitix.dev3.englishaudiobible.extra.CURRENT_ITEM" );
                // The state is applied only when the broadcast comes from player type 2 (the value
                // this activity puts in its own bind and play intents), a playlist is shown, the
                // playlist's current index is the displayed track, and the broadcast item is the
                // same item; otherwise the else branch resets the controls to idle.
                if( playerType == 2 && playlist != null &&
                        item != null && playlist.getCurrentIndex() == currentTrackIndex &&
                        item.isSameAs( playlist.getCurrentItem() ) ) {
                    // Enum.valueOf throws if the STATE extra is null or not a constant name, so
                    // the sender has to put a PlaybackState name here.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );
                    updatePlayPause( state == AudioService.PlaybackState.Playing );
                    if( state == AudioService.PlaybackState.Playing ) {
                        updatePlaybackUi();
                        startBlinking();
                        // resolveCacheState prefers the cache's own state and falls back to
                        // PLAYING only when the cache reports NONE or is not bound; for example a
                        // downloaded episode shows the DOWNLOADED label while it plays.
                        showCacheState( resolveCacheState( getCurrentUri(), CacheItem.CacheState.PLAYING ) );
                    } else if( state == AudioService.PlaybackState.Paused ) {
                        stopBlinking();
                        showCacheState( CacheItem.CacheState.PAUSED );
                    } else if( state == AudioService.PlaybackState.Stopped ) {
                        // Stopped puts the seek bar back at 0 and the time at "0:00"; the status
                        // falls back to STOPPED, which showCacheState renders as empty text.
                        resetProgress();
                        startBlinking();
                        showCacheState( resolveCacheState( getCurrentUri(), CacheItem.CacheState.STOPPED ) );
                    } else if( state == AudioService.PlaybackState.Preparing ) {
                        startBlinking();
                        if( playlist != null ) {
                            final AudioItem currentItem = playlist.getItem( currentTrackIndex );
                            // Buffering is shown only for a remote item that is not in the cache;
                            // when the cache service is not bound the short-circuit treats the
                            // item as uncached and still shows it.
                            if( currentItem != null && currentItem.isRemote() && ( audioCacheService == null ||
                                    !audioCacheService.getItem( currentItem.uri ).cached ) ) {
                                setStatusText( getString( R.string.buffering ) );
                            }
                        }
                    }
                    // The go-to-current-track menu item is recomputed only when playback reaches
                    // Playing.
                    if( AudioService.PlaybackState.valueOf( stateName ) == AudioService.PlaybackState.Playing ) {
                        updateGotoCurrentTrackItem();
                    }
                } else {
                    // Any state change for another playlist, track or player type returns this
                    // screen to idle: bar at 0, play button shown.
                    resetProgress();
                    updatePlayPause( false );
                    startBlinking();
                }
            } else if( "com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals( action ) ) {
                // Position updates carry the source URI; isCurrentTrack rejects null, empty or
                // another track's URI, so only the displayed episode moves its bar.
                final String audioSourceUri = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.FILE" );
                if( isCurrentTrack( audioSourceUri ) ) {
                    final int seekPosition = intent.getIntExtra( "com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0 );
                    // getSeekBar looks the view up and caches it in the seekBar field, which the
                    // next line then uses directly.
                    if( getSeekBar() != null ) {
                        seekBar.setProgress( seekPosition );
                        setCurrentTime( TimeFormatter.format( seekPosition ) );
                    }
                    // Storing the position in the cache lets updateProgress restore the bar later,
                    // and playEpisode reads the bar as the seek target, so a later play resumes
                    // here.
                    if( audioCacheService != null ) {
                        audioCacheService.setProgress( audioSourceUri, seekPosition );
                    }
                }
            } else if( "com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                // no-op
            } else if( "com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals( action ) ) {
                // Follows the service only while it plays this playlist.
                final int trackIndex = intent.getIntExtra( "com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", -1 );
                // The index extra defaults to -1; showTrack ignores an index that yields no item,
                // so a missing extra leaves the display unchanged.
                if( trackIndex != currentTrackIndex && isPlayingPlaylist() ) {
                    showTrack( trackIndex );
                }
            } else if( "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals( action ) ) {
                // Playback errors are shown only while the playback service is bound.
                if( audioService != null ) {
                    showCacheState( CacheItem.CacheState.ERROR );
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts about loading, downloading, deleting, cancelling and
     * errors; each branch with a URI acts only when it matches the displayed episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive( final Context context, final Intent intent ) {
            final String action = intent.getAction();

            if( "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED".equals( action ) ) {
                final String filename = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.FILENAME" );
                // LOADED matters only for the two cache files this activity selects and merges in
                // onStart and on cache connection; either one triggers a menu refresh.
                if( filename != null && ( filename.equals( "audio_cache.dat" ) ||
                        filename.equals( "Podcast18300_cache.dat" ) ) ) {
                    updateDownloadMenu();
                }
            } else if( "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADING".equals( action ) ) {
                final String fromUri = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI" );
                // A missing or empty URI is ignored; since getCurrentUri returns "" when no track
                // is shown, nothing matches in that case either.
                if( fromUri != null && fromUri.length() > 0 ) {
                    if( fromUri.equals( getCurrentUri() ) ) {
                        updateDownloadMenu();
                    }
                }
            } else if( "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED".equals( action ) ||
                    "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
                // A finished download and a file that was already cached are handled the same way:
                // progress bar hidden, menu refreshed, DOWNLOADED shown and recorded.
                final String fromUri = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI" );
                if( fromUri != null && fromUri.length() > 0 ) {
                    if( fromUri.equals( getCurrentUri() ) ) {
                        hideDownloadProgress();
                        updateDownloadMenu();
                        showCacheState( CacheItem.CacheState.DOWNLOADED );
                        // The state is recorded together with the current playback position, so a
                        // later play resumes there. position stays -1 when AudioService is not
                        // on this track, and then only the state is written.
                        if( audioCacheService != null && playlist != null ) {
                            // Example: if the playback service is 42000 into this track, position
                            // becomes 42000 and is stored with the state; if the service is on
                            // another track or unbound, only the state is stored.
                            int position = -1;
                            if( audioService != null && audioService.getCurrentItem() != null && isCurrentTrack( audioService.getCurrentItem().uri ) ) {
                                position = audioService.getCurrentPosition();
                            }
                            if( position != -1 ) {
                                audioCacheService.setProgressAndState( fromUri, position, CacheItem.CacheState.DOWNLOADED );
                            } else {
                                audioCacheService.setState( fromUri, CacheItem.CacheState.DOWNLOADED );
                            }
                        }
                    }
                }
            } else if( "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED".equals( action ) ) {
                final String fromUri = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI" );
                if( fromUri != null && fromUri.length() > 0 ) {
                    if( fromUri.equals( getCurrentUri() ) ) {
                        // The deleted message stays for 4500 ms, then the runnable below replaces
                        // it with the current state and refreshes the menu.
                        setStatusText( context.getString( R.string.status_deleted ) );
                        if( handler != null ) {
                            handler.postDelayed( new Runnable() {
                                @Override
                                public void run() {
                                    // After the delay the label is chosen in order: playing,
                                    // paused, then whatever the cache reports; with neither
                                    // service bound only the menu is refreshed.
                                    if( audioService != null ) {
                                        if( audioService.isPlaying() ) {
                                            showCacheState( CacheItem.CacheState.PLAYING );
                                        } else if( audioService.isPaused() ) {
                                            showCacheState( CacheItem.CacheState.PAUSED );
                                        } else if( audioCacheService != null ) {
                                            showCacheState( audioCacheService.getState( getCurrentUri() ) );
                                        }
                                    } else if( audioCacheService != null ) {
                                        showCacheState( audioCacheService.getState( getCurrentUri() ) );
                                    }
                                    updateDownloadMenu();
                                }
                            }, 4500 );
                        }
                        // Besides the temporary status text, a long toast confirms the deletion.
                        Toast.makeText( Podcast18300_Episode.this, context.getString( R.string.downloaded_file_deleted ),
                                Toast.LENGTH_LONG ).show();
                    }
                }
            } else if( "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED".equals( action ) ) {
                final String fromUri = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI" );
                if( fromUri != null && fromUri.length() > 0 ) {
                    if( fromUri.equals( getCurrentUri() ) ) {
                        showCacheState( CacheItem.CacheState.CANCELLED );
                        updateDownloadMenu();
                    }
                }
            } else if( "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR".equals( action ) ) {
                final String fromUri = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI" );
                if( fromUri != null && fromUri.length() > 0 ) {
                    if( fromUri.equals( getCurrentUri() ) ) {
                        final String errorMessage = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE" );
                        // A non-empty message from the cache is shown inside the error_message
                        // format; otherwise the generic ERROR label is used.
                        if( errorMessage != null && errorMessage.length() > 0 ) {
                            setStatusText( context.getString( R.string.error_message, errorMessage ) );
                        } else {
                            showCacheState( CacheItem.CacheState.ERROR );
                        }
                        updateDownloadMenu();
                    }
                }
            } else if( "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
                final String audioSourceUri = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.FILE" );
                if( audioSourceUri != null && audioSourceUri.length() > 0 ) {
                    if( audioSourceUri.equals( getCurrentUri() ) ) {
                        // The status extra is a CacheState constant name; a null extra is skipped,
                        // while an unknown name makes valueOf throw.
                        final String statusName = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.STATUS" );
                        if( statusName != null ) {
                            final CacheItem.CacheState status = CacheItem.CacheState.valueOf( statusName );
                            showCacheState( status );
                            updateDownloadMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives file downloader broadcasts for progress, cancellation and errors and reflects them
     * in the status text and the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive( final Context context, final Intent intent ) {
            final String action = intent.getAction();

            if( "com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
                final String fromUri = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI" );
                if( fromUri != null && fromUri.length() > 0 ) {
                    if( fromUri.equals( getCurrentUri() ) ) {
                        final long progressBytes = intent.getLongExtra( "com.dalvitix.dev3.englishaudiobible.extra.PROGRESS_BYTES", 0 );
                        final long totalBytes = intent.getLongExtra( "com.dalvitix.dev3.englishaudiobible.extra.TOTAL_BYTES", 0 );
                        // A positive total means the size is known, so text shows "x of y" and the
                        // bar is sized; with a total of 0 only the downloaded byte count is shown.
                        if( totalBytes > 0 ) {
                            setStatusText( TimeFormatter.formatProgress( context, progressBytes, totalBytes,
                                    context.getString( R.string.downloading_x_of_y_bytesize ) ) );
                            if( downloadProgress == null ) {
                                downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
                            }
                            if( downloadProgress != null ) {
                                // Both byte counts pass through the same
                                // TimeFormatter.toProgressUnits conversion before becoming
                                // progress and max; the bar is visible while converted progress is
                                // below the converted total and hidden once they are equal.
                                final int progressValue = TimeFormatter.toProgressUnits( progressBytes );
                                final int totalValue = TimeFormatter.toProgressUnits( totalBytes );
                                downloadProgress.setMax( totalValue );
                                downloadProgress.setProgress( progressValue );
                                downloadProgress.setVisibility( progressValue < totalValue ? View.VISIBLE :
                                        View.GONE );
                            }
                        } else {
                            setStatusText( TimeFormatter.formatBytes( context, progressBytes,
                                    context.getString( R.string.downloading_x_bytesize ) ) );
                        }
                        // This runs for each progress broadcast; updateDownloadMenu only
                        // invalidates the options menu when an item's visibility actually changes,
                        // so repeated progress events do not rebuild it.
                        updateDownloadMenu();
                    }
                }
            } else if( "com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                final String fromUri = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI" );
                if( fromUri != null && fromUri.length() > 0 ) {
                    if( fromUri.equals( getCurrentUri() ) ) {
                        // Cancellation shows the CANCELLED label and hides the bar so a stale
                        // percentage is not left on screen.
                        showCacheState( CacheItem.CacheState.CANCELLED );
                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            } else if( "com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR".equals( action ) ) {
                final String fromUri = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI" );
                if( fromUri != null && fromUri.length() > 0 ) {
                    if( fromUri.equals( getCurrentUri() ) ) {
                        final String errorMessage = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE" );
                        if( errorMessage != null && errorMessage.length() > 0 ) {
                            setStatusText( context.getString( R.string.error_message, errorMessage ) );
                        } else {
                            showCacheState( CacheItem.CacheState.ERROR );
                        }
                        // On a downloader error the bar is hidden whether or not a message was
                        // given.
                        hideDownloadProgress();
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Enables the shared activity helper for this screen by asking it with the key "none".
     */
    @Override protected boolean isHelperEnabled() {
        return activityHelper.isEnabled( this, "none" );
    }

    /**
     * Class list from the activity_000_classes resource array, returned for the base activity's
     * use.
     */
    @Override public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override protected String getActivityTitle() {
        return getString(R.string.Podcast18300_activity_title);
    }
    /**
     * The base activity calls this to install audio_episode_main, which contains the
     * music_controls stub inflated in onCreate.
     */
    @Override protected void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Builds the screen: inflates the controls stub, wires play, pause and the buttons area to
     * click and context menus, restores the displayed track, then loads the ad, routes volume keys
     * and applies colors.
     */
    @Override public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        broadcastManager = LocalBroadcastManager.getInstance( this );
        setActivityTitle( R.string.Podcast18300_activity_title );
        // The stub is inflated with episode_controls; setInflatedId(View.NO_ID) keeps the id that
        // the inflated layout declares instead of assigning a new one.
        final ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if( stub != null ) {
            stub.setLayoutResource( R.layout.episode_controls );
            stub.setInflatedId( View.NO_ID );
            if( stub.inflate() == null ) {
                stub.setVisibility( View.GONE );
            }
        }
        // The buttons are looked up only if not yet cached; updatePlayPause uses the same lazy
        // lookup.
        if( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if( playButton != null ) {
            playButton.setOnClickListener( playClickListener );
            // Registering play, pause and the buttons area for context menus makes a long press
            // open the menu built in onCreateContextMenu.
            registerForContextMenu( playButton );
        }
        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener( pauseClickListener );
            registerForContextMenu( pauseButton );
        }
        if( buttonsView == null ) {
            buttonsView = findViewById( R.id.buttons );
        }
        if( buttonsView != null ) {
            registerForContextMenu( buttonsView );
        }
        // The label id is resolved once per instance because -1 is the not-yet-resolved marker.
        if( trackLabelId == -1 ) {
            trackLabelId = TrackLabels.getId( this, "com.dalvitix.dev3.englishaudiobible.Podcast18300" );
        }
        // The saved "Track" index is read back; the track is shown here only if a playlist is
        // already present, otherwise onStart shows it once the playlist is loaded.
        if( savedInstanceState != null ) {
            currentTrackIndex = savedInstanceState.getInt( "Track" );
            if( playlist != null && currentTrackIndex != -1 ) {
                showTrack( currentTrackIndex );
            }
        }
        // Falls back to the TRACK_INDEX extra of the launching intent when no track was restored;
        // showTrack ignores -1.
        if( playlist != null && currentTrackIndex == -1 ) {
            final Intent intent = getIntent();
            if( intent != null ) {
                final int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
                playlist = Podcast18300_PlaylistManager.getLoadedPlaylist();
                showTrack( trackIndex );
            }
        }
        AdManager.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        // -1 asks applyColors to derive the tint from the toolbar theme.
        applyColors( -1 );
    }

    /**
     * Tints play and pause icons and colors the time, status, track and date texts with one color.
     */
    private void applyColors( final int color ) {
        // -1 is the auto sentinel; because -1 is also the int value of 0xFFFFFFFF, passing that
        // color explicitly selects auto mode instead of using it.
        if( color == -1 ) { // auto-color
            int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            // A resource id of 0 means the theme has no toolbar_theme attribute, and the default
            // musicControlsColor is then kept.
            if( toolbarTheme != 0 ) {
                toolbarTheme = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
                musicControlsColor = toolbarTheme;
            }
        } else {
            musicControlsColor = color;
        }
        final ImageView playButton = (ImageView) findViewById( R.id.play );
        if( playButton != null ) {
            playButton.setColorFilter( musicControlsColor, PorterDuff.Mode.SRC_IN );
        }
        final ImageView pauseButton = (ImageView) findViewById( R.id.pause );
        if( pauseButton != null ) {
            pauseButton.setColorFilter( musicControlsColor, PorterDuff.Mode.SRC_IN );
        }
        final TextView currentTimeView = (TextView) findViewById( R.id.time_current );
        if( currentTimeView != null ) {
            currentTimeView.setTextColor( musicControlsColor );
        }
        final TextView statusTextView = (TextView) findViewById( R.id.status_text );
        if( statusTextView != null ) {
            statusTextView.setTextColor( musicControlsColor );
        }
        final TextView totalTimeView = (TextView) findViewById( R.id.time_total );
        if( totalTimeView != null ) {
            totalTimeView.setTextColor( musicControlsColor );
        }
        final TextView trackTextView = (TextView) findViewById( R.id.track_text );
        if( trackTextView != null ) {
            trackTextView.setTextColor( musicControlsColor );
        }
        final TextView dateTextView = (TextView) findViewById( R.id.date_text );
        if( dateTextView != null ) {
            dateTextView.setTextColor( musicControlsColor );
        }
    }

    /**
     * Theme callback from the base activity: a menu color other than -1 becomes the background of
     * the controls and header, and the toolbar color then tints the controls through
     * applyColors(int).
     */
    @Override protected final void applyColors( final int menuColor, final int toolbarColor ) {
        if( menuColor != -1 ) {
            themeColor = menuColor;
            final LinearLayout musicControlsLinearLayout = (LinearLayout) findViewById( R.id.music_controls );
            if( musicControlsLinearLayout != null ) {
                musicControlsLinearLayout.setBackgroundColor( themeColor );
            }
            final LinearLayout headerLinearLayout = (LinearLayout) findViewById( R.id.episode_header );
            if( headerLinearLayout != null ) {
                headerLinearLayout.setBackgroundColor( themeColor );
            }
        }
        applyColors( toolbarColor );
    }

    /**
     * Restores the playlist and displayed track, reads the default play mode, binds the two
     * services and registers the three receivers; onStop undoes each of these.
     */
    @Override protected void onStart() {
        super.onStart();
        // The loaded playlist comes from Podcast18300_PlaylistManager; if none is loaded, nothing
        // is shown until the playback service connection supplies one.
        if( playlist == null ) {
            playlist = Podcast18300_PlaylistManager.getLoadedPlaylist();
        }
        if( playlist != null ) {
            // An index kept from earlier in this instance wins over the intent's TRACK_INDEX, so
            // returning to the screen does not jump back to the launch track.
            if( currentTrackIndex != -1 ) {
                showTrack( currentTrackIndex );
            } else {
                final Intent intent = getIntent();
                if( intent != null ) {
                    final int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
                    if( trackIndex != -1 ) {
                        showTrack( trackIndex );
                    }
                }
            }
        }
        playerType = PodcastPreferences.getDefaultPlayMode( this );
        // Binding only when neither bound nor already starting avoids a second connection while
        // the first is still pending.
        if( !serviceBound && !audioStarting ) {
            audioStarting = true;
            // The bind intent uses the START action and carries player type 2, the same value the
            // play intents and the state filter in AudioServiceReceiver use.
            final Intent serviceIntent = new Intent( "com.dalvitix.dev3.englishaudiobible.audio.action.START", null,
                    getApplicationContext(), AudioService.class );
            serviceIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2 );
            bindService( serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }
        if( !cacheBound && !cacheStarting ) {
            cacheStarting = true;
            final Intent cacheIntent = new Intent( "com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class );
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService( cacheIntent );
            bindService( cacheIntent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE );
        } else if( cacheBound && audioCacheService != null ) {
            audioCacheService.selectCache( "audio_cache.dat" );
            audioCacheService.loadForMerge( "Podcast18300_cache.dat" );
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so every onStart registers exactly one instance.
        if( audioServiceReceiver == null ) {
            // These action names must match the ones AudioServiceReceiver compares against; an
            // action missing from the filter never reaches the receiver.
            final IntentFilter stateFilter = new IntentFilter( "com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED" );
            stateFilter.addAction( "com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            stateFilter.addAction( "com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED" );
            stateFilter.addAction( "com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED" );
            stateFilter.addAction( "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR" );
            stateFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver( audioServiceReceiver, stateFilter );
            }
        }
        if( fileDownloaderReceiver == null ) {
            final IntentFilter downloadFilter = new IntentFilter( "com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.DOWNLOADED" );
            downloadFilter.addAction( "com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS" );
            downloadFilter.addAction( "com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED" );
            downloadFilter.addAction( "com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR" );
            downloadFilter.addCategory( Intent.CATEGORY_DEFAULT );
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if( fileDownloaderReceiver != null ) {
                broadcastManager.registerReceiver( fileDownloaderReceiver, downloadFilter );
            }
        }
        if( audioCacheServiceReceiver == null ) {
            // The cache filter does not list LOADED or DOWNLOADING, so those branches of
            // AudioCacheServiceReceiver do not run through this registration.
            final IntentFilter downloadFilter = new IntentFilter( "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED" );
            downloadFilter.addAction( "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE" );
            downloadFilter.addAction( "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE" );
            downloadFilter.addAction( "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED" );
            downloadFilter.addAction( "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED" );
            downloadFilter.addAction( "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR" );
            downloadFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if( audioCacheServiceReceiver != null ) {
                broadcastManager.registerReceiver( audioCacheServiceReceiver, downloadFilter );
            }
        }
        // Refreshes the seek bar and buttons from the service if it is already bound; otherwise
        // the connection callback calls it again.
        updatePlaybackUi();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Handles a relaunch of the running activity: the new intent replaces getIntent(), the loaded
     * playlist replaces the current one if present, and a given TRACK_INDEX is shown.
     */
    @Override protected void onNewIntent( final Intent intent ) {
        if( intent != null ) {
            setIntent( intent );
            Playlist playlist = Podcast18300_PlaylistManager.getLoadedPlaylist();
            if( playlist != null ) {
                this.playlist = playlist;
            }
            int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
            if( trackIndex != -1 ) {
                showTrack( trackIndex );
            }
        }
    }

    @Override protected void onPause() {
        super.onPause();
    }

    /**
     * Saves the cache, releases both service connections and all receivers, and drops view
     * references that must be looked up again later.
     */
    @Override protected void onStop() {
        super.onStop();
        // The save request runs before the cache reference is cleared below; when the service is
        // not bound, null is passed.
        AudioCacheService.requestSave( this, audioCacheService );
        // Unbinding when only audioStarting is set also cancels a bind still in progress.
        if( serviceBound || audioStarting ) {
            unbindService( audioServiceConnection );
            serviceBound = false;
            audioStarting = false;
            audioService = null;
        }
        if( cacheBound ) {
            unbindService( cacheServiceConnection );
            cacheBound = false;
            cacheStarting = false;
            audioCacheService = null;
        }
        if( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if( fileDownloaderReceiver != null ) {
            broadcastManager.unregisterReceiver( fileDownloaderReceiver );
            fileDownloaderReceiver = null;
        }
        if( audioCacheServiceReceiver != null ) {
            broadcastManager.unregisterReceiver( audioCacheServiceReceiver );
            audioCacheServiceReceiver = null;
        }
        // Clearing these makes showCacheState, setStatusText and getSeekBar look the views up
        // again after the next start.
        statusText = null;
        seekBar = null;
    }

    @Override protected void onDestroy() {
        // The blink timer is stopped before the activity goes so it no longer touches the time
        // view.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    @Override public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    /**
     * The displayed index is stored under "Track"; onCreate reads it back with the same key.
     */
    @Override public void onSaveInstanceState( final Bundle savedInstanceState ) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", currentTrackIndex);
    }

    @Override protected void onRestoreInstanceState( final Bundle savedInstanceState) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Inflates the episode menu and keeps references to the go-to, download, cancel and delete
     * items so later state changes can toggle them without rebuilding the menu.
     */
    @Override public boolean onCreateOptionsMenu( final Menu menu ) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.podcast_episode_options_menu, menu );
        gotoCurrentTrackItem = menu.findItem( R.id.goto_current_track );
        downloadItem = menu.findItem( R.id.download );
        cancelDownloadItem = menu.findItem( R.id.cancel_download );
        deleteItem = menu.findItem( R.id.delete );
        if( shareEnabled ) {
            final MenuItem shareItem = menu.findItem( R.id.share );
            if( shareItem != null ) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( shareItem != null ) {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }
        // Finishes through the base activity's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu( inflater, menu );
    }

    /**
     * Recomputes item visibility each time the menu is prepared, which includes every
     * invalidateOptionsMenu call.
     */
    @Override public boolean onPrepareOptionsMenu( Menu menu ) {
        if( gotoCurrentTrackItem != null ) {
            if( playlist != null && audioService != null ) {
                // Go-to-current-track is visible only while the service plays this playlist and
                // its current index is set and differs from the displayed track; for example
                // playing index 3 while showing index 5 makes it visible.
                final boolean isPlaying = playlist.isSameAs( audioService.getPlaylist() );
                final int playingIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible( isPlaying && playingIndex != -1 && playingIndex != currentTrackIndex );
            } else {
                gotoCurrentTrackItem.setVisible( false );
            }
        }
        boolean isDownloadable = false;
        // The download, cancel and delete items depend on downloadEnabled, a bound cache and a
        // playlist; if any is missing all three are hidden.
        if( downloadEnabled && audioCacheService != null && playlist != null ) {
            final String fromUri = getCurrentUri();
            final AudioItem currentItem = playlist.getItem( currentTrackIndex );
            // Only a remote item not yet in the cache counts as downloadable; local and cached
            // items never show download or cancel.
            if( currentItem != null && currentItem.isRemote() && !audioCacheService.getItem( fromUri ).cached ) {
                isDownloadable = true;
            }
            if( downloadItem != null ) {
                // Download shows when the state allows a new download (see canDownload); cancel
                // shows only while QUEUED or DOWNLOADING.
                downloadItem.setVisible( isDownloadable && canDownload( fromUri ) );
            }
            if( cancelDownloadItem != null ) {
                cancelDownloadItem.setVisible( isDownloadable && isQueuedOrDownloading( fromUri ) );
            }
            if( deleteItem != null ) {
                // Delete depends only on whether the file is cached, independent of
                // downloadability.
                deleteItem.setVisible( audioCacheService.getItem( getCurrentUri() ).cached );
            }
        } else {
            if( downloadItem != null ) {
                downloadItem.setVisible( false );
            }
            if( cancelDownloadItem != null ) {
                cancelDownloadItem.setVisible( false );
            }
            if( deleteItem != null ) {
                deleteItem.setVisible( false );
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Handles the options menu; every handled item returns true and anything else goes to the base
     * activity.
     */
    @Override public boolean onOptionsItemSelected( final MenuItem item ) {
        switch( item.getItemId() ) {
            case R.id.preferences:
                startActivity( new Intent( this, PodcastPreferences.class ) );
                return true;
            case R.id.download: {
                // With a bound cache the download is requested directly; otherwise a DOWNLOAD
                // intent with AUTOPLAY false starts the cache service with the URI.
                if( audioCacheService != null ) {
                    audioCacheService.download( getCurrentUri(), false );
                } else {
                    final Intent intent = new Intent( "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class );
                    intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri() );
                    intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false );
                    startService( intent );
                }
                return true;
            }
            case R.id.cancel_download: {
                // Cancel needs the bound cache; without it the selection does nothing.
                if( audioCacheService != null ) {
                    audioCacheService.cancelDownload( getCurrentUri() );
                }
                return true;
            }
            case R.id.delete: {
                if( audioCacheService != null ) {
                    audioCacheService.deleteCachedFile( getCurrentUri() );
                } else {
                    final Intent intent = new Intent( "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class );
                    intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri() );
                    startService( intent );
                }
                return true;
            }
            case R.id.rewind: {
                // Rewind acts only while the service plays this playlist, which also guarantees
                // audioService is non-null for seekTo.
                if( isPlayingPlaylist() ) {
                    audioService.seekTo( 0 );
                    // The stored cache position for the playlist's current item is reset to 0 so a
                    // later play does not resume at the old point.
                    if( audioCacheService != null && playlist != null ) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if( currentItem != null ) {
                            audioCacheService.setProgress( currentItem.uri, 0 );
                        }
                    }
                    final SeekBar seekBar = getSeekBar();
                    if( seekBar != null ) {
                        // The bar is reset only when the displayed track is the one playing;
                        // rewinding from another track's page leaves its bar alone.
                        if( isPlayingCurrentTrack() ) {
                            seekBar.setProgress( 0 );
                            setCurrentTime( "0:00" );
                        }
                    }
                }
                return true;
            }
            case R.id.stop: {
                // Stop is sent as a STOP intent to the playback service, and only while that
                // service plays this playlist.
                if( isPlayingPlaylist() ) {
                    startService( new Intent( "com.dalvitix.dev3.englishaudiobible.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class ) );
                }
                return true;
            }
            case R.id.goto_current_track: {
                // Shows the playlist's current item; -1 means nothing is current, and a missing
                // playlist gets its own message.
                if( playlist != null ) {
                    final int playingTrackIndex = playlist.getCurrentIndex();
                    if( playingTrackIndex != -1 ) {
                        showTrack( playingTrackIndex );
                    } else {
                        Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                return true;
            }
            // Builds "title (artist, album, date) uri" from the displayed item; for example title
            // T, artist A, album B and a parsable date give "T (A, B, <formatted date>) <uri>",
            // which is wrapped in the listening_to string and sent as plain text.
            case R.id.share: {
                String shareText = "";
                final String title = getTitle().toString();
                if( playlist != null ) {
                    final AudioItem currentItem = playlist.getItem( currentTrackIndex );
                    if( currentItem != null ) {
                        String trackName = currentItem.title;
                        final String artist = currentItem.artist;
                        final String album = currentItem.album;
                        final String date = currentItem.date;
                            boolean hasArtist = artist != null && artist.length() > 0;
                            boolean hasAlbum = album != null && album.length() > 0;
                            boolean hasDate = date != null && date.length() > 0;
                            // The parenthesis is added only when at least one of artist, album or
                            // date is non-empty; the first present part is written without a
                            // leading comma.
                            if( hasArtist || hasAlbum || hasDate ) {
                                trackName = trackName + " (";
                                if( hasArtist ) {
                                    trackName = trackName + artist;
                                    if( hasAlbum ) {
                                        trackName = trackName + ", " + album;
                                    }
                                    if( hasDate ) {
                                        // The date string is parsed by DateParser and formatted as
                                        // an abbreviated date; an unparsable date is left out.
                                        final Date trackDate = DateParser.parse( date );
                                        if( trackDate != null ) {
                                            trackName = trackName + ", " + DateUtils.formatDateTime( this, trackDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                        }
                                    }
                                } else if( hasAlbum ) {
                                    trackName = trackName + album;
                                    if( hasDate ) {
                                        final Date trackDate = DateParser.parse( date );
                                        if( trackDate != null ) {
                                            trackName = trackName + ", " + DateUtils.formatDateTime( this, trackDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                        }
                                    }
                                } else if( hasDate ) {
                                    final Date trackDate = DateParser.parse( date );
                                    if( trackDate != null ) {
                                        trackName = trackName + DateUtils.formatDateTime( this, trackDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                    }
                                }
                                trackName = trackName + ")";
                            }
                            shareText = trackName + " ";
                            shareText = shareText + currentItem.uri;
                    }
                } else {
                    // Without a playlist the screen title is shared instead of an episode.
                    shareText += title;
                }
                final Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, getString( R.string.listening_to, shareText ) );
                startActivity( shareIntent );
                return true;
            }
        }
        return super.onOptionsItemSelected( item );
    }

    /**
     * Adds an item only if the id is not already present, so building the menu more than once does
     * not duplicate entries.
     */
    private static void addMenuItem(final ContextMenu menu, final int id, final int title) {
        if( menu.findItem( id ) == null ) {
            menu.add( Menu.NONE, id, Menu.NONE, title );
        }
    }

    /**
     * Builds the long-press menu for the controls; ids 11 to 19 correspond to the cases in
     * onContextItemSelected, and items appear only with a bound cache and a playlist.
     */
    @Override public void onCreateContextMenu( final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo ) {
        super.onCreateContextMenu( menu, v, menuInfo );
        if( menu == null ) {
            return;
        }
        menu.setHeaderTitle( R.string.audio_context_menu_title );
        if( audioCacheService != null && playlist != null ) {
            final AudioItem item = playlist.getItem( currentTrackIndex );
            // Remote episodes that are not cached get download, cancel and stream choices; local
            // or cached episodes fall to the else branch with plain play controls.
            if( item != null && item.isRemote() && !audioCacheService.getItem( getCurrentUri() ).cached ) {
                // Both download entries (play after download, and download only) require
                // downloadEnabled and a state that canDownload accepts.
                if( downloadEnabled && canDownload( getCurrentUri() ) ) {
                    addMenuItem( menu, 11, R.string.audio_context_menu_download_and_play );
                    addMenuItem( menu, 12, R.string.audio_context_menu_download );
                }
                if( isQueuedOrDownloading( getCurrentUri() ) ) {
                    addMenuItem( menu, 13, R.string.audio_context_menu_cancel_download );
                }
                final String fromUri = getCurrentUri();
                final CacheItem.CacheState state = audioCacheService != null ?
                        audioCacheService.getState( fromUri ) : CacheItem.CacheState.NONE;
                // Stream is offered only when the episode is not already streaming, downloading,
                // downloaded, playing or paused; for example NONE or CANCELLED allow it.
                final boolean enableStreamOption = state != CacheItem.CacheState.STREAMING &&
                        state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED;
                if( enableStreamOption ) {
                    addMenuItem( menu, 14, R.string.audio_context_menu_stream );
                }
                // audioService is dereferenced only after isPlayingCurrentTrack returns true,
                // which requires it to be non-null.
                if( isPlayingCurrentTrack() && audioService.isPlaying() ) {
                    addMenuItem( menu, 16, R.string.audio_context_menu_pause );
                }
                if( isPlayingCurrentTrack() && ( audioService.isPlaying() || audioService.isPaused() ) ) {
                    addMenuItem( menu, 17, R.string.audio_context_menu_stop );
                }
            } else {
                // Play appears unless the displayed track is the one playing; pause appears only
                // while it plays, and stop while it plays or is paused.
                if( audioService != null ) {
                    if( !isPlayingCurrentTrack() || !audioService.isPlaying() ) {
                        addMenuItem( menu, 15, R.string.audio_context_menu_play );
                    }
                    if( isPlayingCurrentTrack() && audioService.isPlaying() ) {
                        addMenuItem( menu, 16, R.string.audio_context_menu_pause );
                    }
                    if( isPlayingCurrentTrack() && ( audioService.isPlaying() || audioService.isPaused() ) ) {
                        addMenuItem( menu, 17, R.string.audio_context_menu_stop );
                    }
                } else if( !isPlayingCurrentTrack() || !audioService.isPlaying() ) {
                    addMenuItem( menu, 15, R.string.audio_context_menu_play );
                }
            }
            // Rewind is offered only when the bar is past 0.
            if( seekBar != null ) {
                if( seekBar.getProgress() > 0 ) {
                    addMenuItem( menu, 18, R.string.audio_context_menu_rewind );
                }
            }
            // audioCacheService is known to be non-null inside this block, so the delete entry
            // depends only on the cached flag.
            if( audioCacheService.getItem( getCurrentUri() ).cached ) {
                addMenuItem( menu, 19, R.string.audio_context_menu_delete );
            }
        }
    }

    /**
     * Runs the long-press choices; ids 11 to 19 are handled and return true, anything else goes to
     * the base activity.
     */
    @Override public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 11: { // Download and play
                if( playlist != null ) {
                    final AudioItem currentItem = playlist.getItem( currentTrackIndex );
                    if( currentItem != null ) {
                        // The PendingIntent built with a fresh request code is handed to the
                        // cache, so playback of this track can start when the download finishes.
                        final int requestCode = RequestCodes.next();
                        PendingIntent intent =
                                Podcast18300.buildPlayIntent( this, playlist, currentTrackIndex, currentItem.title, requestCode );
                        if( audioCacheService != null ) {
                            // With a bound cache the download starts directly with the
                            // PendingIntent; otherwise the same request goes as a DOWNLOAD intent
                            // with AUTOPLAY true and the PendingIntent as AUTOPLAY_INTENT.
                            audioCacheService.startDownload( getCurrentUri(), false, true, intent );
                        } else {
                            final Intent downloadIntent = new Intent( "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri() );
                            downloadIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true );
                            downloadIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", intent );
                            startService( downloadIntent );
                        }
                        getString( R.string.Podcast18300_activity_title );
                        Analytics.trackEvent( "Podcast Episode", "Play", "Podcast18300" );
                    }
                }
                break;
            }
            case 12: { // Download
                if( audioCacheService != null ) {
                    audioCacheService.download( getCurrentUri(), false );
                } else {
                    final Intent intent = new Intent( "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class );
                    intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri() );
                    intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false );
                    startService( intent );
                }
                break;
            }
            case 13: { // Cancel download
                if( audioCacheService != null ) {
                    audioCacheService.cancelDownload( getCurrentUri() );
                }
                break;
            }
            case 14: { // Stream
                // Streaming ignores the default play mode and forces STREAM for this play only.
                playEpisode( PlayerType.STREAM );
                getString( R.string.Podcast18300_activity_title );
                Analytics.trackEvent( "Podcast Episode", "Play", "Podcast18300" );
                break;
            }
            case 15: {  // Play
                // Plays using the mode read from preferences in onStart.
                playEpisode( playerType );
                getString( R.string.Podcast18300_activity_title );
                Analytics.trackEvent( "Podcast Episode", "Play", "Podcast18300" );
                break;
            }
            case 16: { // Pause
                // Pause is sent only while the displayed track is the one the service is playing.
                if( isPlayingCurrentTrack() ) {
                    pausePlayback();
                }
                break;
            }
            case 17: { // Stop
                if( isPlayingPlaylist() ) {
                    startService( new Intent( "com.dalvitix.dev3.englishaudiobible.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class ) );
                }
                break;
            }
            case 18: { // Rewind
                // Same rewind as the options menu: seek to 0, reset the stored position, and reset
                // the bar when the displayed track is playing.
                if( isPlayingPlaylist() ) {
                    audioService.seekTo( 0 );
                    if( audioCacheService != null && playlist != null ) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if( currentItem != null ) {
                            audioCacheService.setProgress( currentItem.uri, 0 );
                        }
                    }
                    final SeekBar seekBar = getSeekBar();
                    if( seekBar != null ) {
                        if( isPlayingCurrentTrack() ) {
                            seekBar.setProgress( 0 );
                            setCurrentTime( "0:00" );
                        }
                    }
                }
                break;
            }
            case 19: { // Delete from cache
                // Delete goes through the bound cache, or starts the cache service with a DELETE
                // intent when it is not bound; the DELETED broadcast then updates the status.
                if( audioCacheService != null ) {
                    audioCacheService.deleteCachedFile( getCurrentUri() );
                } else {
                    final Intent intent = new Intent( "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class );
                    intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri() );
                    startService( intent );
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Click handler for the play button and, when not playing, for the whole buttons area.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick( final View v ) {
            playEpisode( playerType );
            getString( R.string.Podcast18300_activity_title );
            Analytics.trackEvent( "Podcast Episode", "Play", "Podcast18300" );
        }
    }

    /**
     * Click handler for the pause button and, while playing, for the buttons area.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick( final View v ) {
            pausePlayback();
        }
    };

    /**
     * Returns the seek bar, looking it up once and caching it; null when the layout has none.
     */
    private SeekBar getSeekBar() {
        if( seekBar == null ) {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        return seekBar;
    }

    /**
     * True when the playback service is bound and holds the same playlist as this screen, whatever
     * track it is on.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Stricter than isPlayingPlaylist: the service's current index must also be the displayed
     * track.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) &&
                audioService.getPlaylist().getCurrentIndex() == currentTrackIndex;
    }

    /**
     * Allows a new download unless the episode is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; any
     * other state, including NONE, returns true, and an unbound cache returns false.
     */
    private boolean canDownload( final String fromUri ) {
        if( audioCacheService == null ) {
            return false;
        }
        final CacheItem.CacheState state = audioCacheService.getState( fromUri );
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * True only for QUEUED or DOWNLOADING, the states in which a cancel makes sense.
     */
    private boolean isQueuedOrDownloading( final String fromUri ) {
        if( audioCacheService == null ) {
            return false;
        }
        final CacheItem.CacheState state = audioCacheService.getState( fromUri );
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Pauses only when the service is on the displayed track; the cache is marked PAUSED before
     * the PAUSE intent is sent so its stored state matches.
     */
    private void pausePlayback() {
        if ( audioService != null && playlist != null &&
                playlist.isSameAs( audioService.getPlaylist() ) && audioService.getPlaylist().getCurrentIndex() == currentTrackIndex ) {
            if( audioCacheService != null ) {
                audioCacheService.setState( getCurrentUri(), CacheItem.CacheState.PAUSED );
            }
            startService( new Intent( "com.dalvitix.dev3.englishaudiobible.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class ) );
        }
    }

    /**
     * Current bar position, used as the seek target when starting playback; 0 when there is no
     * bar.
     */
    private int getSeekProgress() {
        final SeekBar seekBar = getSeekBar();
        if( seekBar != null ) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Starts the displayed episode: points the playlist and service at it, then plays assets
     * directly and remote items from cache, by streaming, or by downloading with autoplay,
     * depending on cache state and mode.
     */
    private void playEpisode( final PlayerType playerType ) {
        // setCurrentIndex must accept the displayed index; if it returns false nothing is started.
        if( playlist != null && playlist.setCurrentIndex( currentTrackIndex ) ) {
            // A bound service is given the playlist, player type 2 and auto-resume before the PLAY
            // intent arrives; when unbound the intent alone carries the track index and type.
            if( this.audioService != null ) {
                this.audioService.setPlaylist( playlist );
                this.audioService.playerType = 2;
                this.audioService.setAutoResume( true );
            }
            final AudioItem item = playlist.getItem( currentTrackIndex );
            if( item != null ) {
                if( item.isAsset() || item.isAsset() ) {
                    final Intent intent = new Intent( "com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class );
                    intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", currentTrackIndex );
                    intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2 );
                    // The seek target is the bar position, which updateProgress and the seek
                    // listener keep in step with the cache, so a play resumes where the bar shows;
                    // it is also written back to the cache.
                    final int seekPosition = getSeekProgress();
                    intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekPosition );
                    if( audioCacheService != null ) {
                        audioCacheService.setProgress( item.uri, seekPosition );
                    }
                    showCacheState( CacheItem.CacheState.PLAYING );
                    startPlayIntent( intent );
                } else if( !item.type.isLiveStream() && item.isRemote() ) {
                    if( audioCacheService != null ) {
                        // A cached file is played through the service with the bar position; the
                        // label stays STREAMING only if the service is already streaming this
                        // track.
                        if( audioCacheService.getItem( item.uri ).cached ) {
                            final Intent intent = new Intent( "com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class );
                            intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", currentTrackIndex );
                            intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2 );
                            final int seekPosition = getSeekProgress();
                            intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekPosition );
                            audioCacheService.setProgress( item.uri, seekPosition );
                            if( audioService != null && audioService.getCurrentItem() != null && isCurrentTrack( audioService.getCurrentItem().uri ) &&
                                    audioService.isStreaming() ) {
                                showCacheState( CacheItem.CacheState.STREAMING );
                            } else {
                                showCacheState( CacheItem.CacheState.PLAYING );
                            }
                            startPlayIntent( intent );
                        } else if( playerType == PlayerType.STREAM ) {
                            final Intent intent = new Intent( "com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class );
                            intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", currentTrackIndex );
                            intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2 );
                            final int seekPosition = getSeekProgress();
                            intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekPosition );
                            audioCacheService.setProgress( item.uri, seekPosition );
                            if( audioService != null && audioService.getCurrentItem() != null && isCurrentTrack( audioService.getCurrentItem().uri ) &&
                                    !audioService.isStreaming() ) {
                                showCacheState( CacheItem.CacheState.PLAYING );
                            } else {
                                showCacheState( CacheItem.CacheState.STREAMING );
                            }
                            startPlayIntent( intent );
                        } else if( canDownload( item.uri ) ) {
                            final String url = item.uri;
                            if( url != null && url.length() > 0 ) {
                                // Downloading needs the cache to be enabled; otherwise the
                                // external storage message is shown and nothing starts.
                                if( CacheSettings.isCacheEnabled() ) {
                                    // The bar position is stored first so the autoplay after the
                                    // download resumes from it.
                                    audioCacheService.setProgress( item.uri, getSeekProgress() );
                                    // A false return from download means it could not start,
                                    // reported with a toast.
                                    if( !audioCacheService.download( url, true ) ) {
                                        Toast.makeText( this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG ).show();
                                    }
                                } else {
                                    Toast.makeText( this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG ).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText( this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG ).show();
                    }
                }
            }
        }
    }

    /**
     * URI of the displayed item, or "" when there is no playlist or the index yields no item;
     * receivers and isCurrentTrack treat "" as no match.
     */
    private String getCurrentUri() {
        if( playlist != null ) {
            AudioItem item = playlist.getItem( currentTrackIndex );
            if( item != null ) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Matches a broadcast URI against the displayed episode; null and "" never match, even when no
     * track is shown.
     */
    private boolean isCurrentTrack( final String uri ) {
        return uri != null && uri.length() > 0 && uri.equals( getCurrentUri() );
    }

    /**
     * Shows a cache state's label in the status text; STOPPED and READY clear it instead of
     * showing a label.
     */
    private void showCacheState( final CacheItem.CacheState state ) {
        if( statusText == null ) {
            statusText = (TextView) findViewById( R.id.status_text );
        }
        if( statusText != null ) {
            if( state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY ) {
                statusText.setText( "" );
            } else {
                statusText.setText( state.getLabel( this ) );
            }
        }
    }

    /**
     * Sets free text such as errors, download progress or buffering, overriding the state label
     * until the next state update.
     */
    private void setStatusText( final String text ) {
        if( statusText == null ) {
            statusText = (TextView) findViewById( R.id.status_text );
        }
        if( statusText != null ) {
            statusText.setText( text );
        }
    }

    /**
     * Hides the download bar, looking the view up on first use.
     */
    private void hideDownloadProgress() {
        if( downloadProgress == null ) {
            downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
        }
        if( downloadProgress != null ) {
            downloadProgress.setVisibility( View.GONE );
        }
    }

    /**
     * Makes trackIndex the displayed episode, fills the header and description, restores cache
     * state, progress and duration, syncs the play controls with the service, and logs an
     * analytics event.
     */
    private void showTrack( final int trackIndex ) {
        if( playlist != null ) {
            AudioItem item = playlist.getItem( trackIndex );
            // An index that yields no item changes nothing, so currentTrackIndex keeps its
            // previous value.
            if( item != null ) {
                currentTrackIndex = trackIndex;
                final String trackTitle = item.title;
                final String description = item.description;
                String dateDisplay = "";
                if( item.date != null && item.date.length() > 0 ) {
                    final Date trackDate = DateParser.parse( item.date );
                    final Date currentDate = new Date();
                    if( trackDate != null ) {
                        // A parsable date is shown relative to now at minute resolution with
                        // abbreviated units and month; an unparsable one is shown as the raw
                        // string.
                        dateDisplay = DateUtils.getRelativeTimeSpanString( trackDate.getTime(), currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE |
                                        DateUtils.FORMAT_ABBREV_MONTH ).toString();
                    } else {
                        dateDisplay = item.date;
                    }
                }
                final String artist = "";
                TextView titleTextView = (TextView) findViewById( R.id.title_text );
                if( titleTextView != null ) {
                    titleTextView.setText( trackTitle );
                }
                TextView trackTextView = (TextView) findViewById( R.id.track_text );
                // The track line is 1-based: index 0 in a playlist of 10 shows the x_of_y string
                // with 1 and 10.
                if( currentTrackIndex != -1 && playlist != null ) {
                    final String tracksMessage =
                            getString( R.string.x_of_y, currentTrackIndex + 1, playlist.size() );
                    if( trackTextView != null ) {
                        trackTextView.setText( tracksMessage );
                        trackTextView.setVisibility( View.VISIBLE );
                    }
                } else if( trackTextView != null ) {
                    trackTextView.setVisibility( View.GONE );
                }
                TextView dateTextView = (TextView) findViewById( R.id.date_text );
                if( dateDisplay != null && dateDisplay.length() > 0 ) {
                    if( dateTextView != null ) {
                        dateTextView.setText( dateDisplay );
                        dateTextView.setVisibility( View.VISIBLE );
                    }
                } else if( dateTextView != null ) {
                    dateTextView.setVisibility( View.GONE );
                }
                TextView descriptionTextView = (TextView) findViewById( R.id.description_text );
                if( descriptionTextView != null ) {
                    if( description != null ) {
                        descriptionTextView.setText( description );
                    } else {
                        // A null description falls back to the no_description text; an empty
                        // string is shown as is.
                        descriptionTextView.setText( getString( R.string.no_description ) );
                    }
                }
                TextView artistHeadingTextView = (TextView) findViewById( R.id.artist_heading );
                View artistLineView = findViewById( R.id.artist_line );
                TextView artistTextView = (TextView) findViewById( R.id.artist_text );
                if( artist.length() > 0 ) {
                    if( artistHeadingTextView != null ) {
                        artistHeadingTextView.setVisibility( View.VISIBLE );
                    }
                    if( artistLineView != null ) {
                        artistLineView.setVisibility( View.VISIBLE );
                    }
                    if( artistTextView != null ) {
                        artistTextView.setText( artist );
                        artistTextView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( artistHeadingTextView != null ) {
                        artistHeadingTextView.setVisibility( View.GONE );
                    }
                    if( artistLineView != null ) {
                        artistLineView.setVisibility( View.GONE );
                    }
                    if( artistTextView != null ) {
                        artistTextView.setVisibility( View.GONE );
                    }
                }
                // The status first shows the cache's state for the new URI; the playback branch
                // below may override it.
                updateCacheState( item.uri );
                final String fromUri = item.uri;
                final CacheItem.CacheState state = audioCacheService != null ?
                        audioCacheService.getState( fromUri ) : CacheItem.CacheState.NONE;
                // The download bar stays only while this episode is downloading, so a bar left
                // from another episode disappears.
                if( state != CacheItem.CacheState.DOWNLOADING ) {
                    hideDownloadProgress();
                }
                // Restores the stored cache position onto the bar; a position of 0 or less leaves
                // the bar as it was.
                updateProgress( item.uri );
                // Duration is in seconds while bar positions are milliseconds, so 90 seconds gives
                // a max of 90000; with no positive duration the max and total time keep their old
                // values.
                if( item.duration > 0 ) {
                    setTotalTime( TimeFormatter.formatSeconds( item.duration ) );
                    if( getSeekBar() != null ) {
                        seekBar.setMax( item.duration * 1000 );
                    }
                }
                updateGotoCurrentTrackItem();
                updateDownloadMenu();
                // With a bound service the controls follow its current state, using the same
                // mapping as the STATE_CHANGED broadcast handler.
                if( audioService != null ) {
                    updatePlayPause( audioService.isPlaying() );
                    final AudioService.PlaybackState playbackState = audioService.getState();
                    if( playbackState == AudioService.PlaybackState.Playing ) {
                        updatePlaybackUi(); // ensure we set up seeker controls when playback is underway
                        startBlinking();
                        showCacheState( resolveCacheState( getCurrentUri(), CacheItem.CacheState.PLAYING ) );
                    } else if( playbackState == AudioService.PlaybackState.Paused ) {
                        stopBlinking();
                        showCacheState( CacheItem.CacheState.PAUSED );
                    } else if( playbackState == AudioService.PlaybackState.Stopped ) {
                        resetProgress();
                        startBlinking();
                        showCacheState( resolveCacheState( getCurrentUri(), CacheItem.CacheState.STOPPED ) );
                    } else if( playbackState == AudioService.PlaybackState.Preparing ) {
                        startBlinking();
                        if( playlist != null ) {
                            final AudioItem currentItem = playlist.getItem( currentTrackIndex );
                            if( currentItem != null && currentItem.isRemote() && ( audioCacheService == null ||
                                    !audioCacheService.getItem( currentItem.uri ).cached ) ) {
                                setStatusText( getString( R.string.buffering ) );
                            }
                        }
                    }
                }
                getString( R.string.Podcast18300_activity_title );
                // The event category includes the track label resolved from trackLabelId in
                // onCreate.
                Analytics.trackEvent( "Podcast (" + TrackLabels.getLabel( this, trackLabelId ) + ")",
                        "Show Track", trackTitle );
            }
        }
    }

    /**
     * Keeps the go-to item in step: visible while the service plays this playlist on a different
     * index than the one shown; the menu is invalidated only when visibility changes.
     */
    private void updateGotoCurrentTrackItem() {
        if( gotoCurrentTrackItem != null ) {
            final boolean currentTrackPlaying = gotoCurrentTrackItem.isVisible();
            final boolean newTrackPlaying = audioService != null && currentTrackIndex != -1 &&
                    isPlayingPlaylist() && !( playlist != null && playlist.getCurrentIndex() == currentTrackIndex );
            if( currentTrackPlaying != newTrackPlaying ) {
                gotoCurrentTrackItem.setVisible( newTrackPlaying );
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility and invalidates the menu once, only if at
     * least one changed; with no cache or playlist all three are hidden.
     */
    private void updateDownloadMenu() {
        boolean isDownloadable = false;
        boolean menuInvalidationNeeded = false;
        if( audioCacheService != null && playlist != null ) {
            final String fromUri = getCurrentUri();
            final AudioItem currentItem = playlist.getItem( currentTrackIndex );
            if( currentItem != null && currentItem.isRemote() && !audioCacheService.getItem( fromUri ).cached ) {
                isDownloadable = true;
            }
            if( downloadItem != null ) {
                final boolean currentlyDownloadable = downloadItem.isVisible();
                final boolean newDownloadable = isDownloadable && canDownload( fromUri );
                if( currentlyDownloadable != newDownloadable ) {
                    downloadItem.setVisible( newDownloadable );
                    menuInvalidationNeeded = true;
                }
            }
            if( cancelDownloadItem != null ) {
                final boolean currentlyQueuedOrDownloading = cancelDownloadItem.isVisible();
                // Cancel is shown here only for DOWNLOADING, while onPrepareOptionsMenu also shows
                // it for QUEUED when the menu is prepared.
                final boolean newQueuedOrDownloading =
                        isDownloadable && ( audioCacheService != null && audioCacheService.getState( fromUri ) ==
                                CacheItem.CacheState.DOWNLOADING );
                if( currentlyQueuedOrDownloading != newQueuedOrDownloading ) {
                    cancelDownloadItem.setVisible( newQueuedOrDownloading );
                    menuInvalidationNeeded = true;
                }
            }
            if( deleteItem != null ) {
                final boolean currentDeleteable = deleteItem.isVisible();
                // Delete visibility depends only on the cached flag; a change here invalidates the
                // menu on its own.
                final boolean newDeleteable = audioCacheService.getItem( getCurrentUri() ).cached;
                if( currentDeleteable != newDeleteable ) {
                    deleteItem.setVisible( newDeleteable );
                    invalidateOptionsMenu();
                } else if( menuInvalidationNeeded ) {
                    invalidateOptionsMenu();
                }
            } else if( menuInvalidationNeeded ) {
                invalidateOptionsMenu();
            }
        } else {
            // Nonzero when hiding download or cancel changed the menu and it must be rebuilt.
            int sendInvalidate = 0;
            if( downloadItem != null ) {
                final boolean currentlyDownloadable = downloadItem.isVisible();
                if( currentlyDownloadable ) {
                    downloadItem.setVisible( false );
                    sendInvalidate = 1;
                }
            }
            if( cancelDownloadItem != null ) {
                final boolean currentlyQueuedOrDownloading = cancelDownloadItem.isVisible();
                if( currentlyQueuedOrDownloading ) {
                    cancelDownloadItem.setVisible( false );
                    sendInvalidate = 1;
                }
            }
            if( deleteItem != null ) {
                final boolean currentDeleteable = deleteItem.isVisible();
                if( currentDeleteable ) {
                    deleteItem.setVisible( false );
                    invalidateOptionsMenu();
                } else if( sendInvalidate != 0 ) {
                    invalidateOptionsMenu();
                }
            } else if( sendInvalidate != 0 ) {
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns the cache's state for uri unless it is NONE or the cache is unbound, in which case
     * defaultState is used; for example DOWNLOADED with default PLAYING gives DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheState( final String uri, final CacheItem.CacheState defaultState ) {
        CacheItem.CacheState newState;
        if( audioCacheService != null ) {
            newState = audioCacheService.getState( uri );
        } else {
            newState = CacheItem.CacheState.NONE;
        }
        if( newState != CacheItem.CacheState.NONE ) {
            return newState;
        }
        return defaultState;
    }

    /**
     * Shows the cache's state for uri; does nothing while the cache is unbound.
     */
    private void updateCacheState( final String uri ) {
        if( audioCacheService != null ) {
            showCacheState( audioCacheService.getState( uri ) );
        }
    }

    /**
     * Moves the bar to the stored cache position for uri; positions of 0 or less and an unbound
     * cache leave the bar unchanged.
     */
    private void updateProgress( final String uri ) {
        if( audioCacheService != null ) {
            final int cachePosition = audioCacheService.getProgress( uri );
            if( cachePosition > 0 ) {
                if( getSeekBar() != null ) {
                    seekBar.setProgress( cachePosition );
                    setCurrentTime( TimeFormatter.format( cachePosition ) );
                }
            }
        }
    }

    /**
     * Puts the bar at 0 and the current time at "0:00"; the time is reset even when the bar is
     * missing.
     */
    private void resetProgress() {
        if( seekBar == null ) {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        if( seekBar != null ) {
            seekBar.setProgress( 0 );
        }
        setCurrentTime( "0:00" );
    }

    /**
     * Syncs the bar and times with the service: live position when the service is on this track,
     * otherwise the cached position, then installs the seek listener and sets play or pause.
     */
    private void updatePlaybackUi() {
        // The bar is looked up every time rather than through getSeekBar, so a view cleared in
        // onStop or replaced in the layout is picked up.
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if( seekBar != null && audioService != null ) {
            final boolean isPlayingPlaylist =
                    playlist != null && playlist.isSameAs( audioService.getPlaylist() ) &&
                            audioService.getPlaylist().getCurrentIndex() == currentTrackIndex;
            // Live values are used only when the service has a track and is on this playlist at
            // the displayed index.
            if( audioService.hasTrack() && isPlayingPlaylist ) {
                seekBar.setMax( audioService.getDuration() );
                final int currentPosition = audioService.getCurrentPosition();
                if( currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                final int currentDuration = audioService.getDuration();
                if( currentDuration > 0 ) {
                    setTotalTime(TimeFormatter.format(currentDuration));
                } else {
                    setTotalTime("0:00");
                }
                // The one-second position poll is started only while playing; progressRunnable
                // reschedules itself from there.
                if( audioService.isPlaying() ) {
                    seekBar.postDelayed( progressRunnable, 1000 );
                }
            } else {
                // Not on this track: show the position stored in the cache for the displayed item,
                // or 0 when there is none.
                AudioItem item = null;
                if( playlist != null ) {
                    item = playlist.getItem( currentTrackIndex );
                }
                if( audioCacheService != null && item != null ) {
                    final int cachedPosition = audioCacheService.getProgress( item.uri );
                    if( cachedPosition > 0) {
                        seekBar.setProgress(cachedPosition);
                        setCurrentTime(TimeFormatter.format(cachedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress( 0 );
                }
            }
            // A new listener replaces any previous one on each call; it reads the fields at event
            // time, so it follows later changes to the services and displayed track.
            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch( final SeekBar seekBar ) {
                }
                @Override
                public final void onStopTrackingTouch( final SeekBar seekBar ) {
                }
                @Override
                public final void onProgressChanged( final SeekBar seekBar, final int progress,
                                                     final boolean fromUser ) {
                    // Only user drags act; programmatic setProgress calls from the poll and
                    // broadcasts are ignored, so they do not seek.
                    if( fromUser ) {
                        if( audioService != null ) {
                            final boolean isPlayingPlaylist = playlist != null &&
                                    playlist.isSameAs( audioService.getPlaylist() ) &&
                                    audioService.getPlaylist().getCurrentIndex() == currentTrackIndex;
                            // The service seeks only when it is on the displayed track; otherwise
                            // the drag just moves the bar and the stored cache position, which the
                            // next play uses as its start.
                            if( isPlayingPlaylist ) {
                                audioService.seekTo( progress );
                            }
                            setCurrentTime( TimeFormatter.format( progress ) );
                            if( audioCacheService != null ) {
                                audioCacheService.setProgress( getCurrentUri(), progress );
                            }
                        }
                    }
                }
            } );
            // Pause is shown only when the service is playing and is on the displayed track.
            final boolean isPlayingCurrentTrack = audioService.isPlaying() && isPlayingPlaylist;
            updatePlayPause( isPlayingCurrentTrack );
        }
    }

    /**
     * Shows either play or pause and points the buttons area's click at the matching listener, so
     * tapping anywhere on it toggles playback.
     */
    private void updatePlayPause( final boolean isPlayingCurrentTrack ) {
        if( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if( buttonsView == null ) {
            buttonsView = findViewById( R.id.buttons );
        }
        if( buttonsView != null ) {
            buttonsView.setOnClickListener( isPlayingCurrentTrack ? pauseClickListener : playClickListener );
        }
        if( playButton != null ) {
            playButton.setVisibility( isPlayingCurrentTrack ? View.GONE : View.VISIBLE );
        }
        if( pauseButton != null ) {
            pauseButton.setVisibility( isPlayingCurrentTrack ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Sets the total time text, looking the view up on first use.
     */
    private void setTotalTime( final String text ) {
        if( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if( totalTimeView != null ) {
            totalTimeView.setText( text );
        }
    }

    /**
     * Sets the current time text; the blink tick uses this same view.
     */
    private void setCurrentTime( final String text ) {
        if( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if( currentTimeView != null ) {
            currentTimeView.setText( text );
        }
    }

    /**
     * Polls the service position once a second while playing and moves the bar for the displayed
     * track; when the service pauses it updates once more and stops rescheduling.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Nothing runs without a bar, a bound service, or a service that is playing or paused,
            // and the poll then ends.
            if( seekBar != null && audioService != null && ( audioService.isPlaying() || audioService.isPaused() ) ) {
                final boolean isPlayingPlaylist = playlist != null &&
                        playlist.isSameAs( audioService.getPlaylist() ) &&
                        audioService.getPlaylist().getCurrentIndex() == currentTrackIndex;
                if( isPlayingPlaylist ) {
                    final int position = audioService.getCurrentPosition();
                    if( position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Scheduling on the bar runs the next tick on the main thread; updatePlaybackUi
                // starts the poll again when playback resumes.
                if( audioService.isPlaying() ) {
                    seekBar.postDelayed( this, 1000 );
                }
            }
        }
    };

    /**
     * Sends the play intent to the service, binding with the same intent if no connection exists
     * yet; when already bound the controls are refreshed right away.
     */
    private void startPlayIntent( final Intent intent ) {
        startService( intent );
        if( !serviceBound ) {
            audioStarting = true;
            bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Connection to the playback service; on connect it reconciles the playlist with the service's
     * and refreshes the controls.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( final ComponentName name, final IBinder service ) {
            // The binder carries a reference to the service; if it yields null the connection is
            // ignored and serviceBound stays false.
            audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
            if( audioService == null ) {
                return;
            }
            serviceBound = true;
            updatePlaybackUi();
            if( playlist != null ) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's playlist and
                // player type 2.
                if( currentPlaylist == null || currentPlaylist.size() == 0 ) {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                } else if( playlist.isSameAs( currentPlaylist ) ) {
                    playlist = currentPlaylist;
                } else if( currentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        currentPlaylist.playbackState != AudioService.PlaybackState.Paused ) {
                    // A different playlist in the service is replaced only when it is not
                    // preparing, playing or paused, so playback of another playlist is left
                    // running.
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                }
                // The go-to item depends on the service's playlist, so the menu is rebuilt after
                // reconciling.
                invalidateOptionsMenu();
                if( audioService != null && playlist.getCurrentIndex() == currentTrackIndex ) {
                    if( audioService.getState() == AudioService.PlaybackState.Paused ) {
                        final AudioItem pausedItem = playlist.getCurrentItem();
                        if( pausedItem != null ) {
                            final boolean isPlayingNativeCurrentTrack = pausedItem.isSameAs( audioService.getCurrentItem() );
                            if( isPlayingNativeCurrentTrack ){
                                stopBlinking();
                            }
                        }
                    }
                }
            } else {
                // With no playlist of its own the screen adopts the service's playlist, but only
                // for player type 2 and only when this class name equals or contains the playlist
                // id, then shows the service's current track.
                final Playlist currentPlaylist = audioService.getPlaylist();
                if( currentPlaylist != null && currentPlaylist.size() > 0 ) {
                    if( audioService.playerType == 2 ) {
                        final String className = getClass().getName();
                        if( className.equals( currentPlaylist.id ) ||
                                className.contains( currentPlaylist.id ) ) {
                            playlist = currentPlaylist;
                            showTrack( playlist.getCurrentIndex() );
                        }
                    }
                }
            }
        }
        // Clears the service reference on an unexpected disconnect; audioStarting stays set, so
        // onStop still unbinds.
        @Override
        public final void onServiceDisconnected( final ComponentName name ) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service; on connect it selects the cache files and restores status,
     * progress and menu for the displayed track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
            cacheBound = true;
            if( audioCacheService != null ) {
                // The shared cache file is selected and the podcast's own cache file merged into
                // it, the same pair the LOADED broadcast filter accepts.
                audioCacheService.selectCache( "audio_cache.dat" );
                audioCacheService.loadForMerge( "Podcast18300_cache.dat" );
                if( playlist != null ) {
                    AudioItem item = playlist.getItem( currentTrackIndex );
                    if( item != null ) {
                        updateCacheState( item.uri );
                        boolean isPlayingCurrentTrack = false;
                        if( audioService != null ) {
                            isPlayingCurrentTrack = playlist.isSameAs( audioService.getPlaylist() ) &&
                                    audioService.getPlaylist().getCurrentIndex() == currentTrackIndex;
                        }
                        // The cached position is applied only when the service is not on this
                        // track, so it does not override the live position set by
                        // updatePlaybackUi.
                        if( !isPlayingCurrentTrack ) {
                            updateProgress( item.uri );
                        }
                    }
                    updateDownloadMenu();
                }
            }
        }
        // Marks the cache as unbound; later menu and status updates then fall back to their
        // no-cache behavior.
        @Override
        public final void onServiceDisconnected( final ComponentName name ) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // toggles the current time view on every tick
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
        // Each tick shows the time view when blinkVisible is true and hides it otherwise, then
        // flips the flag, producing the blink.
        @Override
        public final void run() {
            if( currentTimeView != null ) {
                if( blinkVisible ) {
                    currentTimeView.setVisibility( View.VISIBLE );
                } else {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                blinkVisible = !blinkVisible;
            }
        }
    } );

    private void stopBlinking() {
        if( blinkTimer != null ) {
            blinkTimer.start();
        }
    }

    private void startBlinking() {
        if( blinkTimer != null && currentTimeView != null ) {
            blinkTimer.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * This screen is not the app's root activity.
     */
    @Override
    protected final boolean isRootActivity() { return false; }
    /**
     * Activity type string reported to the base activity.
     */
    @Override
    protected final String getActivityType() { return "Podcast Episode"; }

    /**
     * Shared helper queried by isHelperEnabled.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Static switch gating the download, cancel and delete options items and the download context
     * entries; while false those options items are hidden in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled;
}
