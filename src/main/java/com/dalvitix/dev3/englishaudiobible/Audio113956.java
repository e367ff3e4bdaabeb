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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons and also PlaylistAdapter's track
 * click and menu listener, so a tap or long press on a row ends up in onTrackClicked or
 * onCreateTrackContextMenu here.
 */
public class Audio113956 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
    
    @Override protected final String getActivityType()          { return "Audio"; }
    @Override protected final boolean isRootActivity() { return false; }
    /**
     * The empty body means the superclass version of this hook is never called when the user
     * leaves with Home.
     */
    @Override protected void onUserLeaveHint()                { }

    private static boolean autoUpdate = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled queries
     * it with the key "none".
     */
    private static AndromoActivity.ActivityHelper optionsHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set in onCreate, which runs before onStart, so the register and unregister calls in onStart
     * and onStop never see it null.
     */
    private LocalBroadcastManager broadcastManager;
    @Override protected final boolean isHelperEnabled()  { return optionsHelper.isEnabled(this, "none"); }
    
    @Override public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected final String getActivityTitle() {
        return getString(R.string.Audio113956_activity_title);
    }
    
    /**
     * At most one CacheSyncTask is tracked: startPlaylistCacheTask cancels the previous task
     * before it stores a new one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog. updateTrackInfo fills these fields, onPrepareDialog shows
     * them, and they are saved in onSaveInstanceState and read back in onCreate so a recreated
     * dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set while progress dialog 3 is up and cleared
     * by showTrackInfo, a failed asset open, cancelling the progress dialog, and onDestroy. It is
     * saved as a parcelable so onCreate can tell that a fetch was in progress.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewTrackInfo compares URLs against this value, and a match means no metadata fetch is
     * made. Being volatile, a write from any thread is visible to the UI thread that reads it.
     */
    volatile String lastInvalidInfoUrl;

    /**
     * serviceBindPending covers the gap between bindService and onServiceConnected. onStart
     * therefore does not bind twice, and onStop still unbinds a binding that has not connected
     * yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    int selectedIndex=-1;
	/**
	 * Hold the context action (1 ringtone, 2 notification, 3 alarm) and the track index that wait
	 * on a permission answer; -1 in both means nothing is pending. The group number is also used
	 * as the permission request code, which is how onRequestPermissionsResult picks the sound
	 * type.
	 */
	private int pendingPermissionGroup=-1;
	private int pendingPermissionItem=-1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast reuses this one toast, so a new message replaces the text on screen instead of
     * queuing another toast behind it.
     */
    private Toast toast=null;
    /**
     * Both colors hold this default until applyThemeColors runs. activeColor tints the buttons,
     * the time labels and an enabled shuffle or repeat icon; inactiveColor tints those two icons
     * when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Feature switches for the track context menu. Each one is checked when the menu is built and
     * again in onContextItemSelected, so turning one off hides the entry and also blocks the
     * action. With these values only sharing and the share toolbar action are enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * The blinker runnable reads and then flips this on each run, so the current time alternates
     * between visible and invisible.
     */
    private boolean blinkVisible = false;
    
    /**
     * The last text passed to setTrackTitle. Comparing it with the no_track string tells whether a
     * real title is on screen, and it survives recreation through the saved bundle.
     */
    String statusText;

	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent)    {
            final String action = intent.getAction();

            if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is dropped unless the service
     * is playing this activity's playlist, so playback started from another screen does not move
     * this seek bar or these buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) { return; }

			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing, so every STATE_CHANGED
				// sender must include a valid PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is loading: show its title, switch to the pause button, make
					// sure the time is visible and not blinking, and reset the position to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						startTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// The title is cleared only when it holds real text. If it already shows
					// no_track it is left alone, so the no-track hint stays visible after a stop.
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						startTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// refreshPlaybackUi also sets the seek bar maximum and schedules
					// progressUpdater, which then keeps the position moving once a second.
					case Playing:
						refreshPlaybackUi();  // sets play/pause buttons, initializes seekbar
						updatePlayButtons(true);
						startTimeBlink();
						break;
					// While paused the current time blinks; startTimeBlink in the other states
					// stops the blinker and leaves the time visible.
					case Paused:
						updatePlayButtons(false);
						blinkTime();
						break;
					default:    // nothing to do
						break;
				}

				// refresh the list so the currently playing track is highlighted
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// recyclerView is assigned in onCreate, before onStart registers this receiver, so
				// it is not null here.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// SEEK_POSITION uses the same units as the seek bar maximum, which refreshPlaybackUi
			// takes from getDuration; a missing extra reads as 0.
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			// A missing or empty text becomes no_track. A real text is blanked when the service is
			// stopped and the title still shows real text; for example, with a stopped service and
			// the title "Psalm 1", the title becomes an empty string.
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// Only an ERROR broadcast reaches the body, and it changes the title only when it
			// carries a message. A TRACK_CHANGED broadcast falls through without any effect.
			if (!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				String displayMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (displayMessage != null) {
					setTrackTitle(displayMessage);
				}
			}
		}
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent)    {
        }
    }

    /**
     * Handles results from Audio113956_PlaylistManager. The manager hands over the playlist
     * through its static getCurrentPlaylist rather than in the intent, and this receiver copies
     * the saved repeat and shuffle modes onto it before using it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent)    {
            final String action = intent.getAction();
            // Starts true and is cleared when there is no service or the service holds a different
            // playlist, so a load never replaces a list that another screen is playing.
            boolean updateService = true;
            if ("com.dalvitix.dev3.englishaudiobible.Audio113956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // When audioService is null this sets updateService to false, which also keeps the
                // later setPlaylist call from running on a null reference.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The modes are read before the playlist field is replaced, because getRepeatMode
                // and getShuffleMode can fall back to the current playlist's own modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio113956_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may carry the service's current track over to the loaded
                    // list and hand the list to the service. If the service holds an unrelated
                    // list, it leaves that list alone.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    // Writes the loaded list back through the manager; savePlaylist first puts it
                    // into the manager's static current-playlist slot.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi only sets the buttons and the seek bar, so the blinking
                    // time for a paused service is restarted here.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkTime();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so it is rebuilt by expanding from the resource
            // arrays; that result comes back later as PLAYLIST_EXPANDED or ERROR.
            if ("com.dalvitix.dev3.englishaudiobible.Audio113956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // The same swap as PLAYLIST_LOADED, but with no save here, because expandPlaylist
            // already asks the manager to save after expanding. The spinner started by
            // expandPlaylist stops even when no playlist came back.
            if ("com.dalvitix.dev3.englishaudiobible.Audio113956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio113956_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, only ERROR_EXPANDING does anything: it
            // stops the refresh spinner. PlaylistStatus.valueOf throws if the status name is
            // unknown.
            if (!"com.dalvitix.dev3.englishaudiobible.Audio113956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev3.englishaudiobible.Audio113956.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * any thread run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * updatePlaylistView and onServiceConnected first has both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Returns "audio_event"; the callers in this class ignore the result.
     */
    private static String getEventName() {
        return (("Audio").toLowerCase() + "_event");
    }


    /**
     * On the first start audioService is still null here, so refreshPlaybackUi shows the no-track
     * state until onServiceConnected refreshes again. After a restart, the reference kept from the
     * earlier binding is used at once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // No new binding is made while one is bound or pending, because a second bindService with
        // the same connection would only add another callback.
        if (!serviceBound && !serviceBindPending) {
            // bind the audio service, creating it if needed
            serviceBindPending = true;
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // then sets audioService and serviceBound.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it.
        startService(cacheIntent);
        // This binding has no guard and happens on every start; the unconditional unbind in onStop
        // matches it.
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        // create broadcast receivers
        if (audioReceiver == null) {
            // Each receiver is created only while its field is null, and onStop unregisters and
            // nulls all three, so each start registers exactly one fresh set.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113956.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return: it is re-expanded if the manager's
        // last status is EXPANDED, or reloaded with a one-day maximum age if the status is SAVED.
        // AdManager.refresh also runs only in this case.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio113956_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);   // one day in milliseconds
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onPause() {
        super.onPause();
        // Stores the scroll position and playback state each time the screen leaves the
        // foreground. retainingInstance is reset here, after
        // onRetainCustomNonConfigurationInstance set it during a configuration change.
        savePlaybackPrefs();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override protected void onStop() {
        super.onStop();
        // save the playlist if it has not been saved yet
        if (playlistExpandable && !Audio113956_PlaylistManager.isSavingOrExpanding(this)) {
            // The save is skipped while the manager is still saving or expanding, so a second
            // request is not queued behind the running one.
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding that is still pending is unbound too, since bindService registered the
        // connection when it was called.
        if (serviceBound || serviceBindPending) {
            // unbind service
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        // unbindService throws IllegalArgumentException for a connection that is not bound, so
        // this relies on onStart having bound cacheConnection on every start.
        unbindService(cacheConnection);
        cacheBound = false;
        // clean up broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes setTrackTitle and refreshPlaybackUi look them up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override protected void onDestroy() {
        // The info fetch is cancelled and the blinker stopped so neither touches a finished
        // activity. Nulling audioService drops only the reference, because onStop already released
        // the binding.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        // Every key written here must match a key read in onCreate, which does all the restoring.
        if (pendingItem != null) {
            saveState.putParcelable("GettingTrackInfo", pendingItem);
        }
        saveState.putString("LastBad7Html", lastInvalidInfoUrl);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // last stored offset is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle restoreState) {
        // Nothing more is restored here, because onCreate already read every saved value.
        super.onRestoreInstanceState(restoreState);
    }

    /**
     * Builds a playlist descriptor with the current modes, publishes it in the manager's static
     * slot, then asks the manager service to fill it from the four resource arrays and save it to
     * the JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR, and both stop the spinner
     * started at the end of this method.
     */
    private void expandPlaylist() {
		final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113956.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio113956_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio113956/playlist_254216_214224_113956";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The class name serves as the playlist id, the same id that onCreate gives a fixed list.
		builder.id = getClass().getName();
		Audio113956_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113956_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113956_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113956_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113956_track_types);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113956_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
    }

    /**
     * Attaches the playlist to the list, restarts the cache sync and scrolls to the saved row. If
     * the service is bound, it may then start playback: the AutoPlayTrack index takes priority,
     * otherwise track 0 when shouldLoadPlaylist is set.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, passing this activity as context and as the
            // click and menu listener; later calls only swap the playlist reference.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio113956));
        } else {
            // update playlist reference in adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startPlaylistCacheTask();
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            // listIndex is the first fully visible row saved by savePlaybackPrefs; without a saved
            // value the list starts at row 0.
            final int listIndex = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
        }
        // Everything below needs both a playlist and a service. If the service is not bound yet,
        // onServiceConnected makes the same auto-play decision later.
        if (playlist == null || audioService == null) { return; }

        if (autoPlayTrack >= 0) {
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Playback starts only if the service is stopped, or paused on another playlist, so a
            // paused track of this playlist is never replaced. For example, autoPlayTrack 3 with a
            // stopped service calls playTrack(3), and autoPlayTrack then becomes -1.
            if (audioService.isStopped()
             || (audioService.isPaused() && !samePlaylist)) {
                 playTrack(autoPlayTrack);
            }
            // Reset even when nothing was played, so the request runs at most once.
            autoPlayTrack = -1;
            shouldLoadPlaylist = false;
            return;
        }
        if (shouldLoadPlaylist) {
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
             || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            shouldLoadPlaylist = false;
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        // log the event
        getEventName();
        getString(R.string.Audio113956_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113956");
    }

    /**
     * Selects the index on the playlist, hands the playlist to the service and starts the service
     * with a play intent that carries the index. The item lookup goes through the adapter, so
     * nothing plays when the list has no adapter yet or the adapter returns no item for the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // With trackTitleView null, refreshPlaybackUi treats the title as not shown and writes
            // the now-playing text.
            trackTitleView = null;

            // If the binding has dropped, it is rebound with the play intent and the UI refresh
            // happens in onServiceConnected.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Preferences file for the shuffle and repeat modes. The list position and playback state go
     * to the activity's own getPreferences file instead.
     */
    private static final String PREF_NAME = "com.dalvitix.dev3.englishaudiobible.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE   = "REPEAT_MODE";

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the icon and stores the
     * mode with a synchronous commit. A toast appears only when a message is given; the menu
     * passes null, while the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String alertMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }
        if (alertMessage != null && alertMessage.length() > 0) {
            showToast(alertMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String alertMessage) {
        // Choosing SHUFFLE reorders the local playlist on each call; switching back to SEQUENTIAL
        // only changes the mode and does not restore the order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        // The service's list is shuffled only when there is no local playlist or hasSameOrder says
        // the two orders differ.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needPrep = (playlist == null);
                if (!needPrep) {
                    needPrep = (!serviceList.hasSameOrder(playlist));
                }
                if (needPrep) {
                     serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }
        if (alertMessage != null && alertMessage.length() > 0) {
            showToast(alertMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // The stored value wins, with OFF when nothing was stored. valueOf never returns null
            // and throws for an unknown stored name, so the fallback to the playlist or service
            // runs only when getSharedPreferences returns null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = (playlist != null ? playlist.repeatMode :
                         (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // Same rule as getRepeatMode: the stored name, with SEQUENTIAL when nothing was
            // stored, and a throw for an unknown name.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            mode = (playlist != null ? playlist.shuffleMode :
                   (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
        }
        return mode;
    }

    private void savePlaybackPrefs() {
        int firstItem = 0;
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when no row is fully visible (for example
            // an empty list). updatePlaylistView scrolls back to it. Nothing is saved before
            // layoutManager exists.
            firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        // The playback state and current index are stored only when a playlist
                        // exists, while listIndex is always written.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its icon, or removed entirely when
        // showShareAction is false.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without the refresh action, refreshMenuItem stays null and the spinner methods only set
        // startProgressWhenReady. If expandPlaylist ran before the menu existed, that flag is set
        // and the spinner starts now.
        if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        // The checked submenu items are set from the stored modes every time the menu opens, so
        // they also follow changes made with the toolbar buttons.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                    ? R.id.shuffle_mode_off
                                    : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS shows as off.
                switch (repeatMode) {
                    case ONE_TRACK:  itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default:         itemId = R.id.repeat_mode_off; break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.refresh: {
 				// The scroll position is saved first, so updatePlaylistView can return to it when
 				// the expanded playlist arrives.
 				savePlaybackPrefs();
				expandPlaylist();

				// log the event
				getEventName();
				getString(R.string.Audio113956_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio113956");
				Analytics.trackEvent("Audio", "Refresh", null);
				return true;
			}

			case R.id.share: {
				String metaData = "";
				// The share text comes from the service's now-playing text while it has a track,
				// which may belong to another screen's playlist; the URI of a remote item is
				// appended after a space.
				if (audioService != null && audioService.hasTrack()) {
					String trackText = audioService.getNowPlayingText();
					if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
						metaData = getString(R.string.listening_to, trackText);
					}
					AudioItem curItem = audioService.getCurrentItem();
					if (curItem != null && curItem.isRemote()) {
						metaData += (metaData.length() > 0 ? " " : "");
						metaData += curItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the playlist's current item is used instead,
					// through buildShareText.
					metaData = buildShareText(playlist.getCurrentItem());
				}
				// When both sources gave nothing, the text falls back to a label from TrackLabels.
				if (metaData.length() == 0) {
					metaData = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, metaData);
				startActivity(shareIntent);
				return true;
			}

			// The shuffle choices break out to the superclass call after changing the mode, while
			// the repeat choices return true at once, but only when a playlist exists.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				// Without a playlist the repeat mode is left unchanged and the item goes on to the
				// superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			}

			default: {
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // determines if the selected playlist is the same as the service's playlist
    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Called from updatePlaylistView and from the cache connection. Without a bound cache
        // service it does nothing, and the connection calls it again once the service is bound.
        if (cacheService != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * True only when the service and the playlist both exist and isSameAs matches. Broadcast
     * handling, the play/pause buttons and the seek bar all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) { return false; }
        if (playlist == null) { return false; }
        if (playlist.isSameAs(audioService.getPlaylist())) { return true; }
        return false;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device counts as able to take ringtones when it has a phone radio, and a missing
        // TelephonyManager is treated the same way.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    @Override public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null) { return; }
        // For an invalid index no entries are added at all.
        if (!playlist.isValidIndex(trackIndex)) { return; }

        AudioItem item = playlist.getItem(trackIndex);
        // The group id encodes the action and the item id carries the track index, and
        // onContextItemSelected decodes both. A null item still gets the other entries but no info
        // entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the switch and a phone radio, so a device without one
        // never offers it.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        // PlaylistAdapter adds the cache-related entries; the last argument is true only when this
        // track is the service's current track on this playlist.
        PlaylistAdapter.addCacheMenuItems(menu, trackIndex, item, cacheService, audioService, isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex));
        if (shareAllowed) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 and any group not listed below go to the
        // superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound actions need write-settings access first, then storage access. On API 23 and
            // later without write access the chain is: requestSettingsPermission, the settings
            // screen, onActivityResult with request code 50, requestStoragePermission, and finally
            // saveAudioAs.
            case 1: { // set as ringtone
                if (!ringtoneAllowed) { break; }
                if (canWriteSettings()) {
                    requestStoragePermission(1, trackIndex);
                } else {
                    requestSettingsPermission(1, trackIndex);
                }
                break;
            }
            case 2: { // set as notification
                if (!notificationAllowed) { break; }
                if (canWriteSettings()) {
                    requestStoragePermission(2, trackIndex);
                } else {
                    requestSettingsPermission(2, trackIndex);
                }
                break;
            }
            case 3: { // set as alarm
                if (!alarmAllowed) { break; }
                if (canWriteSettings()) {
                    requestStoragePermission(3, trackIndex);
                } else {
                    requestSettingsPermission(3, trackIndex);
                }
                break;
            }
            case 4: { // share
                // The check is repeated here so an entry cannot act once the switch is off, even
                // if a menu was built earlier.
                if (!shareAllowed) { break; }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null) {
                        String metaData = buildShareText(shareItem);
                        if (metaData.length() == 0) {
                            metaData = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, metaData);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }

            // Stores the item and opens progress dialog 3; onPrepareDialog for that dialog starts
            // the fetch for pendingItem.
            case 6: { // show track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Only remote tracks that are not live streams qualify. A play intent for this track
            // and playlist is wrapped, together with a playlist load intent, in immutable
            // PendingIntents and passed to the cache service with the download request; without a
            // bound cache service, the same request goes out through startService.
            case 11: { // cache and play track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code, because extras are not
						// part of PendingIntent matching, and an earlier token with an equal
						// intent and code would be reused.
						final int requestId = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

						if (playlist != null) {
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113956_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
						}
						// The load intent points at the same JSON file as loadPlaylist and
						// savePlaylist, so whoever fires it can reload this playlist.
						Intent loadIntent = Audio113956_PlaylistManager.createLoadIntent(this, "Audio113956_playlist.json");
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
						// A null PendingIntent means no download or play request is sent, and the
						// user sees an error toast.
						if (playPendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheIntent);
							}
							getEventName();
							getString(R.string.Audio113956_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio113956");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
                }
                break;
            }
            case 12: { // cache track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Same eligibility as cache-and-play: remote tracks that are not live streams.
                    // The bound service is used when available, otherwise a DOWNLOAD intent with
                    // AUTOPLAY false.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: { // cancel the track's download
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track and log the same event.
            case 14: { // play track
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio113956_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113956");
                break;
            }
            case 15: { // play track
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio113956_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113956");
                break;
            }
			case 16: { // pause current track
				if (audioService != null && playlist != null) {
					// Acts only when the service is playing this playlist and the chosen track is
					// its current one; any other track is ignored.
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist) {
						boolean samePlaylistItem = playlist.isCurrentIndex(trackIndex);
						if (samePlaylistItem) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;
			}
			case 17: { // stop track
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist) {
                        boolean samePlaylistItem = playlist.isCurrentIndex(trackIndex);
                        if (samePlaylistItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            }
			case 18: { // rewind track to the start
				if (audioService != null && playlist != null) {
					boolean processedLocally = false;
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// For the service's current track the player seeks to 0 and the stored cache
					// position is reset. For any other track only the cache position is reset,
					// which needs the bound cache service.
					if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						processedLocally = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						processedLocally = true;
					}
					// The list is refreshed only when something changed, so the row shows the
					// reset position.
					if (processedLocally) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: { // delete from cache
                // The bound service deletes the cached file directly; otherwise a DELETE intent
                // carrying the item's URI is sent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE, showing a
     * rationale dialog first when the platform says one is due, or, when the permission is already
     * held, saves at once. The group number doubles as the request code.
     */
    private void requestStoragePermission(int item, final int trackIndex) {
		pendingPermissionGroup = item;
		pendingPermissionItem = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // add an explanation, then try again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionGroup still equals the item passed in, so
                                // onRequestPermissionsResult gets the same code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio113956.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionGroup);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // make sure we know it's not OK to retry
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                   }
                });
            }
            else {
                // no explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        item);
            }
        }
        else {
            switch (item) {
                case 1: {
                    saveAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    saveAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    saveAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // After a direct save nothing is pending, so both markers go back to -1.
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * OK and Cancel share one handler, which tells them apart by its which argument. Dismissing
     * with Back or an outside tap goes to cancelHandler.
     */
    private void showPermissionDialog(String alertMessage, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(alertMessage)
            .setPositiveButton(android.R.string.ok, okHandler)
            .setNegativeButton(android.R.string.cancel, okHandler)
            .setOnCancelListener(cancelHandler)
            .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 select ringtone, notification and alarm, and the track comes
        // from pendingPermissionItem. An empty grantResults, as after an interrupted request,
        // saves nothing, and the pending markers are cleared for every code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAudioAs(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAudioAs(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAudioAs(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

    private void requestSettingsPermission(int item, final int trackIndex) {
		pendingPermissionGroup = item;
		pendingPermissionItem = trackIndex;
        // Opens the system write-settings screen for this package. Request code 50 brings the
        // answer back to onActivityResult, which continues with the storage step.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                  new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // make sure we know it's not OK to retry
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 (M) the permission is granted at install, so the result is true; from M on
        // it depends on the user's toggle, which Settings.System.canWrite reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		trackInfoTask = null;
        pendingItem = null;
        // The dialog swap is posted to handler so it runs on the UI thread whichever thread calls
        // this. It replaces progress dialog 3 with info dialog 2, scrolled to the top.
        if (handler != null) {
			handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);
                    updateTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the URI differs from
                    // lastInvalidInfoUrl.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private void updateTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // The comparison with empty() is by reference, so only that instance counts as empty. With
        // real metadata the song title is added after a blank line; for example, "Genesis 1" and
        // the song "Verse" give "Genesis 1", an empty line, then "Verse".
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The stream block holds five lines: online status, current and unique listeners,
            // peak, maximum and bitrate, joined with the platform line separator.
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank here, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True while dialog 2 is up; its OK button or a cancel clears it. It is saved and restored,
     * and when it was set onCreate loads the playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    private boolean isNewTrackInfo(String url) {
        // False for a null URI or for the URI last recorded as invalid; onPrepareDialog then shows
        // empty info without fetching.
        return (url != null && !url.equals(lastInvalidInfoUrl));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Uses the managed dialog API: id 2 is the info view and id 3 the indeterminate progress
        // shown during a fetch. Any other id goes to the superclass.
        Dialog result = null;
        switch (id) {
            default: {
                result = super.onCreateDialog(id);
                break;
            }
            case 2: { // track info dialog
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views later.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: { // getting track info dialog
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch task, clears pendingItem and
                // removes dialog 3, so the next showDialog(3) builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            }
        }
        return result;
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView textView;
        switch (id) {
            // Runs each time the info dialog is shown, and only while showingTrackInfo is set,
            // which showTrackInfo does before showDialog(2).
            case 2: {
                if(showingTrackInfo && trackInfoView != null)
                {
                    // The title row is always shown, falling back to track_has_no_title when the
                    // title is empty.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (heading, divider and text) is visible only when its
                    // text is non-empty, otherwise all three views are GONE; the same rule repeats
                    // for album, year, stream info and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) { view.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) { view.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) { view.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) { view.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) { view.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) { view.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) { view.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) { view.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) { view.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, once the scroll view
                            // knows its content height; it happens only when a description is
                            // present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                                });
                            }
                        }
                    }
                    else {
                        if (view != null) { view.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                }
                break;
            }
            case 3: {
                // Picks the fetch for pendingItem: MetadataFetchTask for a live stream whose URI
                // is not known to be invalid, AssetInfoTask on a file descriptor for an asset, and
                // RemoteInfoTask on the URI for everything else.
                final AudioItem item = pendingItem;
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream) {
                        // A live stream whose URI already proved invalid goes straight to
                        // showTrackInfo with empty metadata and no network request.
                        if (isNewTrackInfo(item.uri)) {
                            pendingItem = item;
							TrackInfoLoader.ResultListener listener = new Audio113956TrackDownloadListener(this, item);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
                        }
                        else {
                            // the stream info is already known to be unavailable
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
						MetadataCallback listener = new Audio113956TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // An asset lives under the playlist folder when one is set: folder
                                // "audio" and file "a.mp3" open "audio/a.mp3", while a null or
                                // empty folder opens the file name alone.
                                String pathName = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                                task.execute(getAssets().openFd(pathName));
                            } catch (IOException e) {
                                // A missing asset still ends in the info dialog, built from the
                                // item alone with empty metadata.
                                e.printStackTrace();
								trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            showTrackInfo(item, ShoutcastMetadata.empty());
                                        }
                                    });
                                }
                            }
						}
						else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
						}
                    }
                }
                else {
                    // With no item to fetch, a failure task is posted and the error is logged to
                    // analytics.
                    if (handler != null) {
                        handler.post(new Audio113956TrackInfoFailedTask(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intentSave) {
        // result of the write settings screen
        if (requestCode == 50) {
            // The chain continues only if the user granted write-settings and a request is still
            // pending; a refusal clears the pending markers.
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    requestStoragePermission(pendingPermissionGroup, pendingPermissionItem);
                }
            }
            else {
                // make sure we know it's not OK to retry
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intentSave);
	}

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
     * phone radio for ringtones; each failure shows a toast and stops. SetRingtoneService receives
     * the item, the folder and the type and does the work.
     */
    private void saveAudioAs(int trackIndex, int type) {
		// check if storage is OK
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// check if there is a playlist
			if (playlist != null) {
				// An out-of-range index yields null and takes the could-not-get-item toast instead
				// of an exception.
				AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						// can't save a live streaming audio item
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService does the actual work
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
					return;
				}
				// problem getting selected item
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			// problem getting playlist to save item
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// storage error
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }
    
    private String getTypeName(int type) {
        // Only the three RingtoneManager types are accepted, and anything else throws
        // IllegalArgumentException, so every caller passes one of these constants.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                break;
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private String buildShareText(AudioItem item) {
        String metaData = "";
        if (item != null) {
            String test = item.title;
            // With a title, the details that are present follow in parentheses: artist "Reader"
            // and album "Gospels" on "John 3" give "John 3 (Reader, Gospels)", plus a space and
            // the URI for a remote item.
            if (test != null && test.length() > 0) {
                metaData = test;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    metaData += " (";
                    if (hasArtist) {
                        metaData += artist;
                        if (hasAlbum) {
                            metaData += ", " + album;
                        }
                        if (hasYear) {
                            metaData += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metaData += album;
                        if (hasYear) {
                            metaData += ", " + year;
                        }
                    } else if (hasYear) {
                        metaData += year;
                    }
                    metaData += ")";
                }
                if (item.isRemote()) {
                    if (metaData.length() > 0) {
                        metaData += " ";
                    }
                    metaData += item.uri;
                }
            } else {
                // Without a title only the URI is used, remote or not. A null item gives an empty
                // middle part, but the result is still the listening_to text.
                test = item.uri;
                if (test != null && test.length() > 0) {
                    metaData = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, metaData);
    }

    private boolean fileExists(String fileName) {
        // False without a bound cache service or with an empty name; otherwise it checks the file
        // at the path the cache service gives for the key.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }
    
	/**
	 * doInBackground runs on a worker thread and reads the activity's fields directly. It
	 * reconciles each playlist entry's cache record with the files on disk and, when the player is
	 * bound, with what the service is playing. onPostExecute refreshes the list only if something
	 * changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio113956 activity;

        @Override
		protected final Object doInBackground(Object[] params) {
            // Set by startPlaylistCacheTask before execute; the task holds the activity until it
            // finishes.
            Playlist playlist = activity.playlist;
            boolean modified = false;
            if (playlist != null && activity.cacheService != null) {
                // When isCacheEnabled is false the file check is skipped, so every cached entry is
                // unmarked and every downloaded entry is reset to NONE.
                final boolean cleanupEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // sync download and playback state
                    final boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item counts only when the service holds this playlist;
                    // otherwise AudioItem.empty() stands in for it.
                    final AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int length = activity.playlist.size();
                    modified = false;
                    // The loop checks isCancelled before each item, so a cancel from
                    // startPlaylistCacheTask or onStop ends it between entries.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) { continue; }
                        String key = item.uri;
                        boolean isCurItem = item.isSameAs(playingItem);
                        if (activity.cacheService.hasEntry(key)) {
                            CacheItem cEntry = activity.cacheService.getItem(key);
                            // A cached entry whose file is gone is unmarked. A downloaded entry
                            // whose file exists becomes cached, otherwise it falls back to NONE.
                            if (cEntry.cached) {
                                if (!(cleanupEnabled && activity.fileExists(key))) {
                                    activity.cacheService.setInCache(key, false);
                                    modified = true;
                                }
                            } else if (cEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cleanupEnabled && activity.fileExists(key)) {
                                    activity.cacheService.setInCache(key, true);
                                } else {
                                    // missing object
                                    activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            final CacheItem.CacheState curState = cEntry.state;
                            // Queued entries resume downloading only with auto-download on and
                            // only for remote tracks that are not live. A PLAYING or STREAMING
                            // entry that is not the service's current track on this playlist goes
                            // to STOPPED.
                            if (autoDownloadEnabled && curState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false);
                                }
                            } else if ((curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING)
                                    && (!isPlaying || !isCurItem)) {
                                activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // The service's current track gets STREAMING, PLAYING or PAUSED to match
                        // the player. In any other player state the continue leaves its record and
                        // the modified flag unchanged.
                        if (isPlaying && isCurItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                            }
                            modified = true;
                        }
                    }
                } else {
                    // only sync download state while the service is not bound
                    final int length = activity.playlist.size();
                    // The same file checks run as above, but no playback state is touched.
                    modified = false;
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) { continue; }
                        String key = item.uri;
                        if (activity.cacheService.hasEntry(key)) {
                            CacheItem cEntry = activity.cacheService.getItem(key);
                            if (cEntry.cached) {
                                if (cleanupEnabled && activity.fileExists(key)) {
                                    continue;
                                }
                                activity.cacheService.setInCache(key, false);
                            } else {
                                if (cEntry.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cleanupEnabled && activity.fileExists(key)) {
                                    activity.cacheService.setInCache(key, true);
                                } else {
                                    activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed so onPostExecute can cast the Object result back to Boolean.
            return new Boolean(modified);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            // A cancelled task never refreshes the list, even if it changed entries before it was
            // cancelled.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                // the task wasn't cancelled and it did change the cache
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
		}

	}

    /**
     * True when the track arrays describe a playlist the manager must expand. It decides how
     * onCreate and onRestart obtain the playlist, whether onStop saves it, and whether the refresh
     * action appears.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the playlist and the service are both ready; it is reset
     * wherever autoPlayTrack is consumed.
     */
    private boolean shouldLoadPlaylist;

    private int controlsBackgroundColor;

	private int displayRotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    @Override protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio113956_activity_title);
        // The controls layout is inflated into the stub before the button lookups below, which
        // would otherwise find nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id it has in its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (play == null) {
            play = (ImageButton) findViewById(R.id.play);
        }
        if (play != null) {
            play.setOnClickListener(this);
        }
        if (pause == null) {
            pause = (ImageButton) findViewById(R.id.pause);
        }
        if (pause != null) {
            pause.setOnClickListener(this);
        }
        ImageButton btn = null;
        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // recyclerView is used without null checks across the class, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // true when the playlist should be loaded without a maximum age
        boolean loadAll;

        if (savedInstanceState != null) {
            // loadAll becomes true when the info dialog was showing or a fetch was pending, and
            // the playlist is then loaded with a maximum age of 0 instead of one day.
            loadAll = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = loadAll;
            lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                loadAll = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            loadAll = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // The extra's -1 default keeps auto-play off when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

		// Every assignment in this class sets shouldLoadPlaylist to false.
		shouldLoadPlaylist = false;
		// With no load or expansion running, an expandable list is loaded through the manager and arrives later
		// by broadcast. A fixed list is built here from the resource arrays and shown at once.
		if (!Audio113956_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides from the types and files arrays alone. An expandable list
            // arrives later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio113956_track_types,
                                            R.array.Audio113956_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // On a fresh start this passes 86400000 (one day); with the info dialog showing or
                // a fetch pending it passes 0.
                loadPlaylist(!showingTrackInfo && !loadAll ? 86400000L : 0L);  // 60 min * 24 hrs = 1440 min = 1 day
            }
            else {
                // playlist not expandable
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A fixed list gets the same path, modes and id as expandPlaylist, but its tracks
                // are added here from the four arrays, and it is shown at once.
                builder.path = "Audio113956/playlist_254216_214224_113956";
                builder = builder.addTracks(this,
                        R.array.Audio113956_track_files,
                        R.array.Audio113956_track_titles,
                        R.array.Audio113956_track_descriptions,
                        R.array.Audio113956_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        }
        else {
            // a load or expansion is running
            if (savedInstanceState == null) {
                // After recreation the saved flags already hold these values, so they are computed
                // only on a fresh start.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio113956_track_types,
                        R.array.Audio113956_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is restarted only for a running expansion, not for a plain load.
            if (Audio113956_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // apply foreground colors based on the toolbar theme
        applyThemeColors(-1);
    }

    private void applyThemeColors(int color) {
        // -1 means the text color comes from the toolbar theme, and any other value is used
        // directly. If the theme id is 0, the previous activeColor stays.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            this.activeColor = color;
        }
        // The inactive tint equals the active one unless the toolbar theme supplies a derived
        // color.
        this.inactiveColor = this.activeColor; // default inactive to active color
        // The shuffle and repeat icons get the inactive tint here; updateModeIcons later gives an
        // enabled mode the active tint.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        ImageView iv = null;
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
    }

    @Override
    protected final void applyColors(int controlsColor, int toolbarColor) {
        // -1 leaves the controls background unchanged, and the toolbar color goes on to
        // applyThemeColors, where -1 also means the theme default.
        if (controlsColor != -1) {
            controlsBackgroundColor = controlsColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton play;
    private ImageButton pause;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;


    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar and the time once, then reposts itself 1000 ms later while the
            // service plays. It stops by not reposting once playback stops, the service is gone or
            // the seek bar is null.
            final int period = 1000;  // update at 1 second intervals
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is passed to setProgress, which clamps it into the bar's
                    // range, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, period);
                    }
                }
            }
        }
    };

    private void startRefreshSpinner() {
		// If the menu is not built yet, the request is remembered in startProgressWhenReady and
		// onCreateOptionsMenu honours it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even without a menu item, so a later onCreateOptionsMenu does not start a
		// spinner for an expansion that has already ended.
		startProgressWhenReady = false;
	}

    private boolean needRefreshAction;

    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Two states. When not playing this playlist: a disabled bar at 0, both times 0:00,
            // the no_track title and the play button. Otherwise: the bar is enabled and, if the
            // service has a track, set to its duration and position, with a user-seek listener.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // The new listener replaces any earlier one on each call.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet, so an error or status
                    // text set by a broadcast stays.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText()); // track name
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Each call that finds the service playing schedules another progressUpdater
                    // run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // no current track yet
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code arrives with fromUser false
                        // and is ignored. The label follows the drag even when another playlist is
                        // playing, though no seek happens then.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar bar) { }
                    @Override public void onStopTrackingTouch(SeekBar bar) { }
                });
                // The buttons follow the live player state rather than any broadcast.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113956.PlaylistManager.action.LOAD", null, this, Audio113956_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113956_playlist.json");
        // The manager loads the saved JSON with maxAgeMS as the maximum age and answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113956.PlaylistManager.action.SAVE", null, this, Audio113956_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113956_playlist.json");
        // The playlist goes into the manager's static slot before the save request, because the
        // intent carries only the file name.
        Audio113956_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Set in onServiceConnected and kept after onStop until onDestroy nulls it, so code must check
     * it for null and may still find the service reference while the screen is stopped.
     */
    private AudioService audioService;
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceRef.get() can yield null, and every use below checks audioService first.
            serviceBound = true;
			// ensure the UI reflects the current state
			refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
				blinkTime();
			}
			// When the service holds the same non-empty list, its playlist object is adopted so
			// both share the index and modes. An empty or missing service list receives this one
			// instead, and a different non-empty list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// use the service's playlist object
						playlist = servicePlaylist;
						// Zero start position and no auto-resume mean a later play request starts
						// the track from its beginning.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
                    }
                }
                else {
                    // service list is null or has zero tracks
                    audioService.setPlaylist(playlist);
                    // Runs when the service's list is missing or has no tracks, so the service
                    // always ends this branch holding this playlist.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrack >= 0) {
                    // The same auto-play rule as updatePlaylistView: play only if the service is
                    // stopped, or paused on another playlist.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldLoadPlaylist = false;
                }
                else if (shouldLoadPlaylist) {
                    // Unlike the auto-play branch, this starts track 0 without checking the player
                    // state.
                    playTrack(0);
                    shouldLoadPlaylist = false;
                }
            }
            // Runs even without a playlist, so the mode icons reflect the stored modes after every
            // connection.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service's process is lost, not on unbind; audioService keeps
            // its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache setup calls run before the sync task starts, so the task works against the
            // selected cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Audio113956_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingCacheRequest is cleared when the cache service connection is lost.
            pendingCacheRequest = null;
        }
    };

    private TrackInfoLoader pendingCacheRequest;

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current time between visible and invisible. It does nothing until
            // setCurrentTimeText has looked up currentTimeView.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // hands the loaded playlist to the service, keeping the current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service list and the new list are compared only when the service already holds a
        // list; otherwise the new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list does not match the current playlist but isSameAs the new
                // one, the service's current track is carried over. If its index no longer points
                // at the item the service plays, the item is found in the new list by identity,
                // then by URI; for example, a playing item at URI u found at index 5 selects index
                // 5.
                if (!servicePlaylist.matches(playlist)) {
                    // A service list unrelated to the new one is neither changed nor replaced.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's state, so savePlaybackPrefs and the adapter
                // see the real state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void blinkTime() {
        if (blinker != null) {
            blinker.start();
        }
    }
    
    private void updatePlayButtons(boolean playing) {
        // Pause shows only while playing this playlist, otherwise play; when both buttons exist,
        // exactly one of them is visible.
        boolean show = (playing && isPlayingThisPlaylist());
        if (play == null) { play = (ImageButton) findViewById(R.id.play); }
        if (play != null) {
            if (show) { play.setVisibility(View.GONE);    }
            else      { play.setVisibility(View.VISIBLE); }
        }
        if (pause == null) { pause = (ImageButton) findViewById(R.id.pause); }
        if (pause != null) {
            if (show) { pause.setVisibility(View.VISIBLE); }
            else      { pause.setVisibility(View.GONE);    }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    // SHUFFLE keeps the current drawable and only switches it to the active tint.
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:        {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:  {
                    // ONE_TRACK swaps in the repeat-one drawable, while ALL_TRACKS keeps the
                    // normal drawable and shows the active tint.
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String alertMessage) {
        if (alertMessage != null && alertMessage.length() > 0) {
            // The toast is created once with empty text and then reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(alertMessage);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the receivers and
        // onSaveInstanceState see the intended title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startTimeBlink() {
        // Stops the blinker and leaves the current time visible. It does nothing until
        // setCurrentTimeText has looked up currentTimeView.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts it at the playlist's
					// current index, or at 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getString(R.string.Audio113956_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio113956");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only while it plays this playlist;
				// otherwise they only move the local selection and refresh the list.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE
							, getString(R.string.audio_shuffle_is_on)
					);
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL
							, getString(R.string.audio_shuffle_is_off)
					);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK
								, getString(R.string.repeating_current_song)
						);
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS
								, getString(R.string.repeating_all_songs)
						);
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF
								, getString(R.string.repeat_is_off)
						);
						break;
					default:
						break;
				}
			}
		}
	}}
