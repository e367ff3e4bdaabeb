/*
 * Shows one fixed playlist of audio tracks in a RecyclerView, with a control bar below it, and
 * drives playback through the bound AudioService and downloads through the bound
 * AudioCacheService. The playlist is either built at once from four resource arrays, or loaded,
 * expanded and saved by Audio113957_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. Player state changes arrive at AudioServiceReceiver and update the
 * seek bar, times, title and play/pause buttons, while CacheSyncTask brings the per-track cache
 * entries in line with the files on disk and the player's state on a worker thread. Both service
 * bindings and all three receivers are set up in onStart and torn down in onStop, so any code that
 * touches audioService, cacheService or a receiver must allow for them being null outside that
 * window. The fields playlist, audioService and cacheService are shared by nearly every method and
 * by the nested receivers and task.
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

/** Audio Playlist screen activity */
public class Audio113957 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener,
		ContextMenuHelper.ContextMenuListener,
		ContextMenuHelper.ContextItemCallback {

	//----------------------------------------------------------------------------------------------
	// Fields
	//----------------------------------------------------------------------------------------------

	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Keys in the saved-instance Bundle; onSaveInstanceState writes each of them and onCreate
	 * reads them back, so a key renamed on one side alone loses that value after rotation.
	 */
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Bundle key for lastBadHtml; the key text appears only through this constant, so save and
	 * restore stay paired even though the text differs from the field name.
	 */
	private static final String LAST_BAD_HTML = "LastBad7Html";

	/**
	 * These three keys carry the refresh-menu state and whether the playlist goes through the
	 * manager service, so a recreated activity does not have to recompute them while a load is
	 * running.
	 */
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Request codes for ActivityCompat.requestPermissions; the same value is kept in
	 * pendingRequestCode, and both onRequestPermissionsResult and requestStoragePermission map 1,
	 * 2 and 3 to the ringtone, notification and alarm RingtoneManager types.
	 */
	private final static int REQUEST_STORAGE_RINGTONE_MENU_ITEM = 1;
	private final static int REQUEST_STORAGE_NOTIFICATION_SOUND_MENU_ITEM = 2;
	private final static int REQUEST_STORAGE_ALARM_SOUND_MENU_ITEM = 3;
	/**
	 * Passed to startActivityForResult when opening the system write-settings screen;
	 * onActivityResult matches on it to resume the pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs; showDialog triggers onCreateDialog once and onPrepareDialog
	 * each time the dialog is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu entries use these values as their group id and the track position as their item
	 * id; onContextItemSelected switches on the group and treats the item id as the track index.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO = 6;

	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;

	/**
	 * Group ids 11 to 19 are not added to the menu by onCreateTrackContextMenu itself;
	 * onContextItemSelected still handles each of them.
	 */
	private static final int CONTEXT_MENU_KEEP_AUDIO_ON_PHONE_AND_PLAY = 11;
	private static final int CONTEXT_MENU_KEEP_AUDIO_ON_PHONE = 12;
	private static final int CONTEXT_MENU_STOP_KEEPING_AUDIO_ON_PHONE = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_NOW = 15;
	private static final int CONTEXT_MENU_PAUSE_PLAYBACK = 16;
	private static final int CONTEXT_MENU_STOP_PLAYBACK = 17;
	private static final int CONTEXT_MENU_RESTART_PLAYBACK = 18;
	private static final int CONTEXT_MENU_DELETE_AUDIO_FROM_PHONE = 19;

	/**
	 * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
	 * with the argument "none".
	 */
	private static AndromoActivity.ActivityHelper sBase = new AndromoActivity.ActivityHelper();

	private LocalBroadcastManager broadcastManager;

	/**
	 * True while the track-info dialog is on screen; it is saved, and the OK button or a cancel
	 * sets it back to false so a dismissed dialog is not treated as showing.
	 */
	boolean showingTrackInfo;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Passed to TrackLabels.getLabel to build a share text when no title or uri gives one.
	 */
	int selectedIndex = -1;

	/**
	 * Hold the ringtone, notification or alarm request across the permission dialog and the system
	 * settings screen; -1 means nothing is pending, and every outcome resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Colors start at this fixed value; applyThemeColors always overwrites iconColor, and
	 * overwrites accentColor when given a color or when the toolbar theme attribute resolves.
	 */
	private int accentColor = -536870913, iconColor = -536870913, toolbarColor;
	/**
	 * serviceBound is set only when the player connection arrives, while bindRequested is set as
	 * soon as bindService is called, so onStop unbinds even if the connection never came.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Set and cleared by cacheConnection; onStop clears it after its unconditional unbind.
	 */
	private boolean cacheBound;
	/**
	 * These flags gate the set-as-sound entries in the track context menu and the matching
	 * branches of onContextItemSelected; shareEnabled gates the per-track share entry.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * needRefresh decides whether the options menu keeps the refresh item; startProgressWhenReady
	 * records a refresh spinner asked for before the menu existed, so onCreateOptionsMenu can
	 * start it later.
	 */
	private boolean needRefresh;
	private boolean startProgressWhenReady;
	/**
	 * Null when the menu has not been built or the refresh item was removed; startRefreshAnimation
	 * and stopRefreshAnimation fall back to the flag in that case.
	 */
	private MenuItem refreshItem;
	int trackInfoScrollY;
	/**
	 * Inflated once by onCreateDialog for the track-info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * When true the options menu shows share as an action-bar icon; when false the item is removed
	 * from the menu.
	 */
	private boolean shareActionEnabled = true;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when the track list goes through Audio113957_PlaylistManager (load, expand, save);
	 * false when the playlist is built directly from resources in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Mirrors the text last put in the title view by setTitleText; several checks compare it
	 * against the no_track string to decide whether to replace it.
	 */
	private String statusText;
	// Playlist support
	private Playlist playlist;
	private TrackInfoLoader cacheListener;

	// The local service binding
	private AudioService audioService;
	private AudioCacheService cacheService;

	// Player control widgets
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView timeTotalView;
	private TextView timeCurrentView;
	/**
	 * The item whose track info is being fetched; it is Parcelable-saved so a restored activity
	 * knows a fetch was in progress, and it is cleared when the result arrives or the fetch is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running track-info task; kept so the progress dialog's cancel and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask pendingTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	// Player configuration
	private PlayerType playerType = PlayerType.STREAM;

	// Descriptive metadata
	String trackTitle;
	/**
	 * Text shown in the track-info dialog; a null or empty field hides that section, its heading
	 * and its divider.
	 */
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * A live-stream uri equal to this value skips the network fetch and shows an empty result;
	 * volatile so a write from another thread is seen by the thread that reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private android.widget.Toast toast = null;

	/**
	 * Flipped on each tick of controlsBlinker, so the current-time view alternates between visible
	 * and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread; showTrackInfo and the fetch error
	 * paths use it to update dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
	 * consumed once, either on service connection or when the playlist view is refreshed.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		// Without the cache service there is nothing to compare against, so no scan starts until
		// cacheConnection calls this again; a running task is cancelled first so two scans never
		// write cache states at once.
		if (cacheService != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			// The task reaches the playlist and both services through this reference, from its
			// worker thread.
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * True only when the player service holds a playlist that isSameAs this screen's one; the
	 * receivers, the prev/next buttons and the seek bar use it to ignore another screen's
	 * playback.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	//----------------------------------------------------------------------------------------------
	// Service connections
	//----------------------------------------------------------------------------------------------

	private ServiceConnection playerConnection = new ServiceConnection() {

		// Called when bindService succeeds; stores the service, adopts or hands over the playlist,
		// and carries out any pending auto-play.
		@Override
		public void onServiceConnected(ComponentName classname, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			// The stored reference can come back null, which is why the code below checks
			// audioService again before using it.
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			// Runs before the playlists are reconciled, so it judges isPlayingPlaylist against the
			// playlist the activity already had.
			updatePlayerControls();
			// A service left paused on this playlist resumes the blinking current time that marks
			// the paused state.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (controlsBlinker != null) {
						controlsBlinker.start();
					}
				}
			}

			// If the service already holds a non-empty copy of this playlist, the activity and
			// adapter switch to the service's instance so both share one current index and state;
			// if the service holds nothing, it is given ours.
			if (!(playlist == null || audioService == null)) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.isSameAs(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Auto-play starts the requested track only when the service is stopped, or paused
				// on a different playlist, so a track already playing or paused here is left
				// alone; the request is consumed either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are repainted from the stored preferences, which take priority over
			// the service's own modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// The cache service is told which cache file to use and to merge this screen's own cache
		// file before the first scan, so the scan sees the merged entries.
		@Override
		public void onServiceConnected(ComponentName classname, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadForMerge("Audio113957_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			cacheBound = false;
			// cacheService keeps its reference here; only the listener and the bound flag are
			// dropped.
			cacheListener = null;
		}
	};

	//----------------------------------------------------------------------------------------------
	// Cache state synchronization
	//----------------------------------------------------------------------------------------------

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by startPlaylistCacheTask before execute; doInBackground reads the activity's
		 * playlist and services from the worker thread through it.
		 */
		Audio113957 activity;

		@Override
		protected Boolean doInBackground(Void... ignored) {
			// Any entry corrected below sets changed, which tells onPostExecute to redraw the
			// list; with no playlist or no cache service the task returns false.
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				int startIndex;
				int endIndex;

				// Both settings are read once per run, so a change made during the scan takes
				// effect on the next one.
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When this playlist is not the one playing, AudioItem.empty() stands in;
					// isCurrentItem is only used together with isPlayingPlaylist, so its value
					// then changes no outcome.
					AudioItem nowPlaying = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					startIndex = 0;
					endIndex = activity.playlist.size();
					// The loop checks isCancelled on each step; a cancelled run stops early, and
					// its onPostExecute is not called, so the list is not redrawn from a partial
					// result.
					for (int i = startIndex; i < endIndex && !isCancelled();  i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String fromUri = item.uri;

						boolean isCurrentItem = item.isSameAs(nowPlaying);

						// Tracks without a cache entry get no cache correction here, though the
						// current one can still be tagged below.
						if (activity.cacheService.hasEntry(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(fromUri);
							if (cacheItem.cached) {
								// marked cached: drop it unless the cached file is kept and present
								if (!(keepCache && activity.cacheFileExists(fromUri))) {
									activity.cacheService.setInCache(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCache && activity.cacheFileExists(fromUri)) {
									activity.cacheService.setInCache(fromUri, true);
								} else {
									activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, each QUEUED track that is downloadable and
							// not a live stream is sent to the cache service again; no change is
							// recorded since the state itself is untouched here.
							if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
								// re-post the download request for queued items
								if (item.isDownloadable()) {
									if (!item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false);
									}
								}
							} else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
								// an item marked as playing that is not the current one is now stopped
								if (!isPlayingPlaylist || !isCurrentItem) {
									activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						if (isPlayingPlaylist && isCurrentItem) {
							// the current item, if playing or paused, should be tagged as such
							// (note if Stopped, it doesn't need to be specially tagged)
							boolean updated = false;
							// STREAMING or PLAYING is chosen from the service's isStreaming; a
							// stopped service leaves the entry as it is.
							if (activity.audioService.isPlaying()) {
								// tag as being in the streaming or playing state
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setState(fromUri,
											CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
								updated = true;
							}

							if (updated) {
								changed = true;
							}
						}
					}
				} else {
					// no player service connected
					startIndex = 0;
					// Same file and flag checks as above, without the play-state tagging, since
					// there is no service to ask.
					endIndex = activity.playlist.size();
					for (int i = startIndex; i < endIndex && !isCancelled();  i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String fromUri = item.uri;

						if (activity.cacheService.hasEntry(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(fromUri);
							if (cacheItem.cached) {
								// marked cached: drop it unless the cached file is kept and present
								if (!(keepCache && activity.cacheFileExists(fromUri))) {
									activity.cacheService.setInCache(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCache && activity.cacheFileExists(fromUri)) {
									activity.cacheService.setInCache(fromUri, true);
								} else {
									activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			// The boxed result is what onPostExecute receives on the main thread.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Runs on the main thread; a full notifyDataSetChanged is used because any row may
			// have changed state.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				// re-render all items so the cache states are shown
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// Blinks the current time while playback is paused
	private BlinkTimer controlsBlinker = new BlinkTimer(new Runnable() {
		// Each tick toggles the current-time view, and nothing happens before the view has been
		// looked up; startTitleBlink stops the timer and forces the view visible again.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	//----------------------------------------------------------------------------------------------
	// Progress updater
	//----------------------------------------------------------------------------------------------

	private Runnable progressUpdater = new Runnable() {
		// Updates the seek bar and current time from the service, then schedules itself one second
		// later only while the service is playing, so the loop ends on pause or stop; a position
		// of -1 shows "0:00".
		@Override
		public void run( ) {
			// If we have a valid player service instance
			if ( audioService != null ) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					if (progress != -1 ) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					// Repeat every second
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	//----------------------------------------------------------------------------------------------
	// Activity overrides
	//----------------------------------------------------------------------------------------------

	@Override
	protected final boolean isHelperEnabled() {
		// Delegates to the shared static helper, passing "none".
		return sBase.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio113957_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio113957_activity_title);

		// The control bar is inflated in place of the stub; setInflatedId(NO_ID) keeps the id that
		// the inflated layout declares instead of assigning one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons live inside the inflated control bar, so they can only be found after the
		// stub above has been inflated.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// recyclerView is used without a null check here and in several later methods, so the
		// layout must provide R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when a track-info fetch was in progress at save time; it forces the
		// playlist to be reloaded with a zero age limit below.
		boolean showedTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			// A non-null pendingItem means the "getting track info" dialog was up; the fetch is
			// started again from onPrepareDialog when that dialog is shown.
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

			if (pendingItem != null) {
				showedTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// A restored status line goes straight back to the title so the control bar does not
			// flash the default text.
			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent; a value of 0 or more is consumed by onServiceConnected
			// or refreshPlaylistView, whichever can play it first.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is already loading or expanding (for example, started by the previous
		// instance before rotation), this instance waits for its broadcast instead of starting
		// another load.
		if (!Audio113957_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio113957_track_types,
					R.array.Audio113957_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// The saved playlist file is accepted if it is at most 86400000 ms (24 hours) old,
				// or with a 0 limit when the track-info dialog was open or being fetched at save
				// time.
				long maxAge = ((showingTrackInfo || showedTrackInfo)
						? 0L
						: 86400000L);
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built at once from the file, title, description and
				// type arrays and shown without a manager round trip.
				Playlist.PlaylistExpander expander
						= new Playlist.PlaylistExpander(this);
				expander.path = "Audio113957/playlist_254216_214224_113957";
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
							 R.array.Audio113957_track_files,
							 R.array.Audio113957_track_titles,
							 R.array.Audio113957_track_descriptions,
							 R.array.Audio113957_track_types);
				tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				// The class name is the playlist id; requestPlaylistExpand sets the same value on
				// the expanded playlist.
				tracksExpander.id = getClass().getName();
				playlist = tracksExpander.build();
				refreshPlaylistView();
			}
		} else {
			// Only a fresh start recomputes these; a recreated activity keeps the values restored
			// from the Bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio113957_track_types,
						R.array.Audio113957_track_files);
				needRefresh = playlistExpandable;
			}
			// Restarts the refresh spinner (or defers it until the menu exists) when an expansion
			// is still running.
			if (Audio113957_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors derive the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * A color of -1 means take the accent from the toolbar theme's text color; any other value is
	 * used as is. iconColor is the theme's inactive variant of the accent and tints only the
	 * shuffle and repeat buttons when they are off.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attrId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
			}
		} else {
			accentColor = color;
		}
		// iconColor falls back to the accent itself when the theme attribute does not resolve.
		iconColor = accentColor;
		int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attrId != 0) {
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrId), accentColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * A background of -1 leaves the control bar background unchanged; the accent is always passed
	 * on, so -1 there again means the theme accent.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int accentColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * Lower-cases the fixed activity type and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		String activity_name = "Audio";
		String lowercase = activity_name.toLowerCase();
		String eventName = lowercase + "_event";
		return eventName;
	}

	/**
	 * Binds the player once per start cycle; bindRequested blocks a second bindService if onStart
	 * runs again before the connection arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The play mode is read from preferences on each start, so a change made elsewhere applies
		// when the screen comes back.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null,
					Audio113957.this, AudioService.class);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		// The cache binding has no guard, and onStop's unbind has none either, so each onStart
		// bind is matched by one onStop unbind.
		bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		// Receivers are registered only when their field is null, and onStop unregisters and nulls
		// each one, so each is registered at most once per start cycle.
		if (audioReceiver == null) {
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
			IntentFilter setRingtoneFilter
					= new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter
					= new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Before the connection arrives audioService is usually null, so this shows the stopped,
		// no-track state until onServiceConnected refreshes it.
		updatePlayerControls();
	}

	/**
	 * When the screen returns from being stopped, an expandable playlist is refreshed according to
	 * the manager's status: EXPANDED asks for a new expansion, SAVED reloads the file with a
	 * 24-hour limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio113957_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list scroll position and playback index while the activity is still visible,
	 * before it may be killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding it. The
	 * cache scan is cancelled before the cache service is unbound because it reads that service
	 * from its thread.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio113957_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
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

		// Cleared so the next updatePlayerControls or setTitleText looks the views up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels an unfinished track-info fetch so its callback does not reach a destroyed activity,
	 * and stops the blinking timer.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		if (controlsBlinker != null) {
			controlsBlinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The track-info scroll offset is read from the live dialog only while it is showing;
	 * otherwise the key is not written, and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackTitle);
		outState.putString(TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackArtist);
		outState.putString(TRACK_INFO_YEAR, trackYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		String s = statusText;
		outState.putString(STATUS_TEXT, s);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds a playlist shell with the path, modes and id but no tracks, hands it to the manager
	 * through setCurrentPlaylist, and then starts the EXPAND action. The manager is given the ids
	 * of the four track arrays and the file name and is asked to save after expanding. The result
	 * comes back as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
	 */
	private void requestPlaylistExpand() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio113957_PlaylistManager.class);

		Playlist.PlaylistExpander expander
				= new Playlist.PlaylistExpander(this);
		expander.path = "Audio113957/playlist_254216_214224_113957";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Playlist expanderPlaylist = expander.build();
		// The shell is handed over before startService so the manager finds it when it handles the
		// request.
		Audio113957_PlaylistManager.setCurrentPlaylist(expanderPlaylist);

		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio113957_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio113957_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio113957_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio113957_track_types);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
				"Audio113957_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and swaps in the new playlist afterwards, starts a cache
	 * scan for it, scrolls to the row saved by saveListPosition, and then performs any pending
	 * auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio113957);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = ((PlaylistAdapter) adapter);
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		startPlaylistCacheTask();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// "listIndex" lives in the activity-private preferences written by saveListPosition;
			// with none saved the list scrolls to row 0.
			int topItem = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(topItem);
			}
		}

		if (playlist != null && audioService != null) {
			// Same rule as in onServiceConnected: start only if the service is stopped, or paused
			// on another playlist; autoPlayPending is cleared only when both the playlist and the
			// service are present.
			if (autoPlayTrack >= 0) {
				boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	//----------------------------------------------------------------------------------------------
	// Audio list
	//----------------------------------------------------------------------------------------------

	@Override
	public final void onTrackClicked(int position) {
		// RecyclerView reports -1 for a row that is no longer bound, so negative positions are
		// ignored.
		if (position < 0) {
			return;
		}

		// Log an event when a track is played
		playTrack(position);
		getEventName();
		getString(R.string.Audio113957_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio113957");
	}

	/**
	 * Marks the track current in this playlist, then, if the adapter has an item at that index and
	 * the service is known, hands the whole playlist to the service and sends its play action with
	 * TRACK_INDEX. With no service reference only the index changes.
	 */
	private void playTrack(int trackNum) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNum);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = (adapter != null ? ((PlaylistAdapter) adapter).getItem(trackNum) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackNum);
			startService(intent);
			// Forces setTitleText to look the title view up again, so updatePlayerControls
			// rewrites the title for the new track.
			titleView = null;
			// The play intent doubles as the bind intent when the service is not bound yet, and
			// bindRequested makes onStop unbind it.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Repeat
	//----------------------------------------------------------------------------------------------

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this shared preferences file; the list position lives
		// in getPreferences, a separate activity-private file.
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the playlist, repaints the indicator and stores the mode
	 * name with commit, which writes before returning; a null or empty message shows no toast,
	 * which is how the options menu uses it.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Shuffle/Sequence
	//----------------------------------------------------------------------------------------------

	private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
		// Our playlist is shuffled when switching to SHUFFLE; the service's playlist is shuffled
		// separately only when it is not already in the same order as ours, so a shared order is
		// not reshuffled a second time.
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				svcPlaylist.shuffleMode = newMode;
				if (newMode == Playlist.ShuffleMode.SHUFFLE &&
						(playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	//----------------------------------------------------------------------------------------------

	private Playlist.RepeatMode getRepeatMode() {
		// The stored name wins whenever preferences are available, with OFF as its default;
		// Enum.valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
		// constant. The playlist and service are consulted only when preferences are null.
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	//----------------------------------------------------------------------------------------------

	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	//----------------------------------------------------------------------------------------------

	private void saveListPosition() {
		// Stores the first fully visible row, or 0 when none is fully visible, together with the
		// playlist's playback state name and current index; nothing is written before the layout
		// manager exists.
		int topItem = 0;
		if (layoutManager != null) {
			topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItem == RecyclerView.NO_POSITION) {
				topItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Menus
	//----------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is pinned to the action bar with its icon; refresh is kept only for a playlist
		// that needs it, and a spinner requested earlier is started now that refreshItem exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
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

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's createOptionsMenu supplies the return value.
		return super.createOptionsMenu(inflater, menu);
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so the checked shuffle and repeat entries always follow
		// the stored modes; for example ONE_TRACK checks repeat_mode_single, and any mode other
		// than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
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
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that leave handled false fall through to the base class; the two shuffle entries
		// apply their mode and are still passed on to super.onOptionsItemSelected.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The repeat entries need a playlist; without one the selection goes to the base class
			// unhandled.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The text comes from the service's now-playing text when it has a track, with the
			// item's uri appended for a remote item; otherwise from the playlist's current item;
			// and if still empty, from the TrackLabels fallback.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, title);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						// Example: now-playing text "T" and a remote item with uri U give the
						// listening_to text for "T", then a space, then U.
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;

			// The scroll position is saved first so refreshPlaylistView can return to it once the
			// expanded playlist arrives.
			case R.id.refresh:
				// Log an event when a list refresh is called for
				saveListPosition();
				requestPlaylistExpand();
				getEventName();
				getString(R.string.Audio113957_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio113957");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// An index outside the playlist adds no entries; a null item still gets a generic header
		// but no track-info entry. The ringtone entry also requires a phone radio.
		if (playlist != null) {
			AudioItem item = null;
			if (!playlist.isValidIndex(position)) {
				return;
			}
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			// The cache entries are told whether this row is the track currently playing from this
			// playlist.
			PlaylistAdapter.addCacheMenuItems(menu, position, item, cacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(position));

			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Entries use the track index as their item id, so an id of -1 and any unknown group go to
		// the base class; every handled group returns true.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Only the item is stored here; showDialog then triggers onPrepareDialog,
						// which starts the actual fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_SET_RINGTONE:
				if (ringtoneEnabled) {
					// When the app may already write system settings, only storage permission is
					// still needed; otherwise the settings screen comes first and onActivityResult
					// resumes with the storage request.
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_STORAGE_RINGTONE_MENU_ITEM,
								trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_STORAGE_RINGTONE_MENU_ITEM,
								trackIndex);
					}
				}
				break;
			case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_STORAGE_NOTIFICATION_SOUND_MENU_ITEM,
								trackIndex);
					} else {
						requestWriteSettingsPermission(
								REQUEST_STORAGE_NOTIFICATION_SOUND_MENU_ITEM, trackIndex
						);
					}
				}
				break;
			case CONTEXT_MENU_SET_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_STORAGE_ALARM_SOUND_MENU_ITEM,
								trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_STORAGE_ALARM_SOUND_MENU_ITEM,
								trackIndex);
					}
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String shareText = getNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										TrackLabels.getLabel(this, selectedIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case CONTEXT_MENU_PLAY:
				// Log an event when a track is played
				playTrack(trackIndex);
				getEventName();
				getString(R.string.Audio113957_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio113957");
				break;
			case CONTEXT_MENU_PLAY_NOW:
				// Log an event when a track is played
				playTrack(trackIndex);
				getEventName();
				getString(R.string.Audio113957_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio113957");
				break;
			case CONTEXT_MENU_PAUSE_PLAYBACK: {
				// Pause and stop act only on the current track of the playlist the service is
				// playing; on any other row they do nothing.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			}
			break;
			case CONTEXT_MENU_STOP_PLAYBACK: {
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			}
			break;
			case CONTEXT_MENU_RESTART_PLAYBACK: {
				// Restarting the current track seeks to 0 and clears its saved progress; for
				// another track only the saved progress is cleared, which needs the cache service.
				// The list is redrawn so the progress display updates.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case CONTEXT_MENU_DELETE_AUDIO_FROM_PHONE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// With the cache service bound the file is deleted directly; otherwise a
						// DELETE intent with FROM_URI asks the service to do it.
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
			}
			break;
			// Track caching
			case CONTEXT_MENU_KEEP_AUDIO_ON_PHONE_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						// create an intent which will request that this specific track
						// be started once it is cached
						Playlist currentPlaylist = playlist;
						String eventAction = audioItem.title;
						int requestId = requestCode;
						Intent playTrackCode
								= new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
								this, AudioService.class);
						playTrackCode.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
						playTrackCode.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playTrackCode.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playTrackCode.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
								Audio113957_PlaylistManager.getActionPrefix());
						if (eventAction != null && !eventAction.isEmpty()) {
							playTrackCode.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", eventAction);
						}
						Intent loadIntent
								= Audio113957_PlaylistManager.createLoadIntent(this, "Audio113957_playlist.json");
						PendingIntent pendingLoadIntent
								= PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
						playTrackCode.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
								pendingLoadIntent);

						// Extras are not part of PendingIntent identity, and with FLAG_IMMUTABLE alone a
						// matching existing PendingIntent is returned with its old extras. A fresh
						// code from RequestCodes.next() for each request keeps an earlier track's
						// play request from being reused.
						PendingIntent pendingIntent
								= PendingIntent.getService(this, requestId, playTrackCode, PendingIntent.FLAG_IMMUTABLE);

						if (pendingIntent != null) {
							// Without a bound cache service the same request goes through a
							// DOWNLOAD intent with AUTOPLAY and the PendingIntent as extras.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(intent);
							}
							// Log an event when a track is played
							getEventName();
							getString(R.string.Audio113957_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio113957");
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
			case CONTEXT_MENU_KEEP_AUDIO_ON_PHONE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							// Downloads without auto-play, directly or through a DOWNLOAD intent
							// with AUTOPLAY false.
							cacheService.download(audioItem.uri, false);
						} else {
							Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
			case CONTEXT_MENU_STOP_KEEPING_AUDIO_ON_PHONE: {
				// Cancelling needs the bound cache service; there is no intent path for it.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Stores the request first so both the dialog callbacks and onRequestPermissionsResult know
	 * which track and sound type it is for. If the permission is already granted the sound is set
	 * at once; otherwise either a rationale dialog or the system prompt follows.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String writeExternal = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck
				= ContextCompat.checkSelfPermission(this, writeExternal);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShow
					= ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternal);
			if (shouldShow) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
										String[] permissions = new String[]{storage};
										ActivityCompat.requestPermissions(Audio113957.this,
												permissions, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining the rationale drops the pending request, so a
										// later permission result cannot act on it.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission already held: request code 1, 2 or 3 maps to the ringtone, notification
			// or alarm type, and the pending values are cleared right after.
			switch (requestCode) {
				case REQUEST_STORAGE_RINGTONE_MENU_ITEM:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_STORAGE_NOTIFICATION_SOUND_MENU_ITEM:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_STORAGE_ALARM_SOUND_MENU_ITEM:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; a back
	 * press or outside tap goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
									   DialogInterface.OnClickListener clickListener,
									   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder
				= new android.support.v7.app.AlertDialog.Builder(this);
		android.support.v7.app.AlertDialog dialog
				= builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener) // negative button
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {

		// An empty grantResults, as when the request is interrupted, sets nothing. The track comes
		// from pendingTrackIndex, and the pending values are cleared after every result.
		switch (requestCode) {
			case REQUEST_STORAGE_RINGTONE_MENU_ITEM:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_STORAGE_NOTIFICATION_SOUND_MENU_ITEM:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_STORAGE_ALARM_SOUND_MENU_ITEM:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The positive button opens the system write-settings screen for this package with
	 * REQUEST_WRITE_SETTINGS; the negative button or a cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The write-settings permission only exists from API 23 (M); on older versions the answer is
	 * always true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	//----------------------------------------------------------------------------------------------
	// Track info
	//----------------------------------------------------------------------------------------------

	void showTrackInfo(final AudioItem item, final ShoutcastMetadata trackResult) {
		// Task callbacks may call this from any thread, so only the pending fields are cleared
		// here and all dialog work is posted to the main thread.
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The comparison is by reference: only null or the exact instance returned by
					// ShoutcastMetadata.empty() counts as no result. In that case just the item title is
					// shown and the stream block stays empty.
					if (trackResult == null || trackResult == ShoutcastMetadata.empty()) {
						trackTitle = item.title;
						trackShoutcast = "";
					} else {
						// Example: item title "A" and stream song title "B" give the title "A",
						// two line separators, then "B"; an empty song title leaves just "A".
						String eol = System.getProperty("line.separator");
						if (trackResult.getSongTitle().length() > 0) {
							trackTitle = item.title + eol + eol + trackResult.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// The stream block is five lines: online or offline status (online for any
						// non-zero status), current and unique listeners, peak, maximum and
						// bitrate.
						String statusLabel = getString(trackResult.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						String onLabel = getString(R.string.metadata_current_listeners,
								Integer.valueOf(trackResult.currentListeners),
								Integer.valueOf(trackResult.uniqueListeners));
						String peakLabel = getString(R.string.metadata_peak_listeners,
								Integer.valueOf(trackResult.peakListeners));
						String maxLabel = getString(R.string.metadata_max_listeners,
								Integer.valueOf(trackResult.maxListeners));
						String bitrate = getString(R.string.metadata_bitrate,
								Integer.valueOf(trackResult.bitrate));
						trackShoutcast = (statusLabel + eol +
								onLabel + eol +
								peakLabel + eol +
								maxLabel + eol +
								bitrate);
					}
					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					// The new dialog starts at the top; only a restored dialog uses a saved
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label records whether the uri differs from lastBadHtml.
					if (isNewHtml(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * False for a null uri or one equal to lastBadHtml; while lastBadHtml is null, every non-null
	 * uri counts as new.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Maps the uri to its cache path through the cache service and checks for the file; false when
	 * the service is not bound or the name is empty. Called from CacheSyncTask's worker thread.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

	//----------------------------------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds each managed dialog once; onPrepareDialog fills it in and, for the progress
		// dialog, starts the fetch each time it is shown.
		Dialog result = null;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops a running fetch and removes the
						// dialog so it is rebuilt fresh next time.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				result = progressDialog;
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater factory
						= LayoutInflater.from(this);
				// Inflated without a parent and kept in a field so onPrepareDialog and
				// onSaveInstanceState can reach its views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder dialog
						= new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				result = dialog.create();
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	//----------------------------------------------------------------------------------------------

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		// Each metadata section, with its heading and divider, is shown when its text is non-empty
		// and hidden otherwise; an empty title shows the track_has_no_title text instead.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (txtView != null) {
							if (trackTitle != null && trackTitle.length() > 0) {
								txtView.setText(trackTitle);
							} else {
								txtView.setText(getString(R.string.track_has_no_title));
							}
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

						if (trackArtist != null && trackArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistView != null) {
								artistView.setText(trackArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistView != null) {
								artistView.setVisibility(View.GONE);
							}
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

						if (trackAlbum != null && trackAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumView != null) {
								albumView.setText(trackAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumView != null) {
								albumView.setVisibility(View.GONE);
							}
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

						if (trackYear != null && trackYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearView != null) {
								yearView.setText(trackYear);
								yearView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearView != null) {
								yearView.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastView
								= (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

						if (trackShoutcast != null && trackShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastView != null) {
								shoutcastView.setText(trackShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastView != null) {
								shoutcastView.setVisibility(View.GONE);
							}
						}

						View descriptionHeading
								= trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionView
								= (TextView) trackInfoView.findViewById(R.id.description_text);

						if (trackDescription != null && trackDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null) {
								descriptionView.setText(trackDescription);
								descriptionView.setVisibility(View.VISIBLE);

								final ScrollView scrollView
										= (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so the scroll runs after the dialog has laid out its
									// text; it is only restored when there is a description to
									// scroll.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionView != null) {
								descriptionView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// The track-info fetch starts here, each time the progress dialog is prepared, not
				// where the dialog is requested. A live stream whose uri equals lastBadHtml skips
				// the network and shows an empty result. Other live streams use MetadataFetchTask,
				// assets use AssetInfoTask and everything else uses RemoteInfoTask. pendingTask is
				// kept so that cancelling the dialog or onDestroy can cancel it.
				if (pendingItem != null) {
					final AudioItem pendingItem_final = pendingItem;
					if (pendingItem_final.type.isLiveStream()) {
						if (isNewHtml(pendingItem_final.uri)) {
							pendingItem = pendingItem_final;
							MetadataFetchTask task1
									= new MetadataFetchTask(
									new Audio113957TrackDownloadListener(this, pendingItem_final));
							this.pendingTask = task1;
							task1.execute(new String[]{pendingItem_final.uri});
						} else {
							showTrackInfo(pendingItem_final, ShoutcastMetadata.empty());
						}
					} else {
						pendingItem = pendingItem_final;
						MetadataCallback listener
								= new Audio113957TrackInfoCallback(this, pendingItem_final);

						if (pendingItem_final.isAsset()) {
							AssetInfoTask task2 = new AssetInfoTask(listener);
							pendingTask = task2;
							try {
								// Example: playlist folder "f" and uri "t.mp3" open the asset
								// "f/t.mp3"; with no folder the uri is used as the asset path.
								String relFilePath = pendingItem_final.uri;
								String assetFilePath = playlist != null ? playlist.folder : null;
								if (assetFilePath != null && !"".equals(assetFilePath)) {
									relFilePath = assetFilePath + "/" + relFilePath;
								}
								AssetFileDescriptor fd = getAssets().openFd(relFilePath);
								task2.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio113957TrackInfoErrorTask(this, pendingItem_final));
								}
							}
						} else {
							RemoteInfoTask task3 = new RemoteInfoTask(listener);
							pendingTask = task3;
							task3.execute(new String[]{pendingItem_final.uri});
						}
					}
				} else {	// no pending item
					// No item means nothing to fetch, so a failure task is posted and the error is
					// logged to analytics.
					if (handler != null) {
						handler.post(new Audio113957TrackInfoFailedTask(this));
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	/**
	 * After the write-settings screen returns, a pending request continues with the storage check
	 * if the setting is now allowed and is dropped if not; other request codes go only to the base
	 * class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//----------------------------------------------------------------------------------------------
	// Broadcast receivers
	//----------------------------------------------------------------------------------------------

	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts; it reads the action and
		 * makes no visible change for either one.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every player broadcast is ignored unless this screen's playlist is the one playing.
	 * STATE_CHANGED switches on the state name, and after any of those states the list is redrawn
	 * to show it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) return;

			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button, puts the current time back on steady
					// display and resets the position to 0.
					case Preparing: {
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					}
					break;
					// Paused shows the play button and starts the blinking current time.
					case Paused: {
						updatePlayPauseButtons(false);
						if (controlsBlinker != null) {
							controlsBlinker.start();
						}
					}
					break;
					// Stopped resets the position and clears the title unless it already shows the
					// no-track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
					}
					break;
					// Playing does a full refresh, which also restarts the one-second progress
					// loop.
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar and current time follow the position sent by the service.
				if (seekBar != null) {
					int seekPosition
							= intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no-track string; otherwise, while the service is
				// stopped and the title shows something other than no-track, the title is blanked
				// instead. Example: stopped with title "X" and new text "Y" leaves an empty title.
				String nowPlaying
						= intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTitleText(nowPlaying);
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				// A player error message replaces the title until the next state or text change.
				String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both take the manager's current playlist, reapply the stored shuffle and
	 * repeat modes, sync it to the service and redraw the list; LOADED also saves it back.
	 * NOT_LOADED falls back to an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so it compares the service's playlist
				// with the old one: true when the service has none or has the old one.
				boolean isPlaylistSetInService = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newCurrentPlaylist = Audio113957_PlaylistManager.getCurrentPlaylist();
				if (newCurrentPlaylist != null) {
					playlist = newCurrentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writing the loaded playlist back keeps the manager's file in line with the
					// modes just applied.
					savePlaylist();

					if (isPlaylistSetInService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerControls();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (controlsBlinker != null) {
								controlsBlinker.start();
							}
						}
					}
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old file is replaced by expanding the playlist from resources.
				requestPlaylistExpand();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaylistSetInService = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newCurrentPlaylist = Audio113957_PlaylistManager.getCurrentPlaylist();
				if (newCurrentPlaylist != null) {
					playlist = newCurrentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlaylistSetInService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops whether or not a playlist came back.
				stopRefreshAnimation();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (errorName != null) {
					PlaylistStatus statusCode = PlaylistStatus.valueOf(errorName);
					// Only an expansion error stops the spinner; the case falls through to the
					// break, and save and load errors change nothing here. PlaylistStatus.valueOf
					// throws for a status name it does not know.
					switch (statusCode) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the player service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newCurrentPlaylist) {
		// If the service plays a different playlist it is left alone. For the same playlist whose
		// content changed, the playing track is found again: first by the service's own index,
		// else by item, else by uri. Example: the playing uri was at index 4 and sits at index 6
		// after expansion, so the new playlist's current index becomes 6. The new playlist also
		// takes the service's playback state.
		if (audioService != null && newCurrentPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// The matches test reads the playlist field; both callers pass that same field, so
				// it compares the service's copy with the new playlist.
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSameAs(newCurrentPlaylist)) {
						return;
					}
					int playingTrack = svcPlaylist.getCurrentIndex();
					if (playingTrack == -1 || !AudioItem.areSame(svcPlaylist.getItem(playingTrack),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playingTrack = newCurrentPlaylist.indexOf(currentItem);
							if (playingTrack == -1) {
								playingTrack = newCurrentPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							playingTrack = -1;
						}
					}
					if (newCurrentPlaylist.isValidIndex(playingTrack)) {
						newCurrentPlaylist.setCurrentIndex(playingTrack);
					}
				}
				newCurrentPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newCurrentPlaylist);
			audioService.startPosition = 0;
		}
	}

	//----------------------------------------------------------------------------------------------
	// OnClickListener
	//----------------------------------------------------------------------------------------------

	/**
	 * Handle Button Click actions
	 */
	@Override
	public void onClick(View v) {
		// Play hands the whole playlist to the service with its current index, or 0 without a
		// playlist. Prev and next go to the service only when it plays this playlist; otherwise
		// they just move this playlist's selection and redraw.
		if (v != null) {
			int viewId = v.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getString(R.string.Audio113957_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio113957");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The button toggles between the two shuffle modes and shows a toast naming the
				// new one.
				Playlist.ShuffleMode modeToSet = getShuffleMode();
				if (modeToSet == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each press cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to
				// OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// UI updaters
	//----------------------------------------------------------------------------------------------

	private void startRefreshAnimation() {
		// Without a menu item yet, the request is kept in startProgressWhenReady for
		// onCreateOptionsMenu to act on.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	//----------------------------------------------------------------------------------------------

	private void stopRefreshAnimation() {
		// The flag is cleared too, so a menu built later does not start a spinner that was already
		// stopped.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up on every call and does nothing without one. With this playlist playing
	 * it fills duration, position and times, and only rewrites the title when none is shown yet or
	 * it shows no-track, so an error or status text is kept. Otherwise the bar is reset to the
	 * disabled no-track state.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				if (titleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					String title = audioService.getNowPlayingText();
					setTitleText(title);
				}
				// A position or duration of -1 from the service is shown as "0:00".
				int progress = audioService.getCurrentPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				} else {
					setTotalTime("0:00");
				}

				// Starts the one-second progress loop; progressUpdater keeps rescheduling itself
				// only while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Only user drags seek, and only while this playlist is playing; programmatic
			// setProgress calls are ignored.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTitleText(getString(R.string.no_track));
			startTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxFileAge; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxFileAge) {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.action.LOAD",
				null,
				this, Audio113957_PlaylistManager.class);

		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
				"Audio113957_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
		startService(intent);
	}

	/**
	 * The playlist is placed in the manager before startService so the SAVE request writes this
	 * one.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113957.PlaylistManager.action.SAVE",
				null,
				this, Audio113957_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
				"Audio113957_playlist.json");
		Audio113957_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Exactly one of play and pause is visible; pause appears only when playing and the service is
	 * playing this screen's playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	//----------------------------------------------------------------------------------------------

	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		// SHUFFLE keeps the current drawable and tints it with the accent; any other mode resets
		// the icon and tints it with the inactive iconColor.
		ImageButton shuffleView = ((ImageButton) findViewById(R.id.indicator_shuffle));
		if (shuffleView != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	//----------------------------------------------------------------------------------------------

	private void updateRepeatIndicator(Playlist.RepeatMode playlistMode) {
		// ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
		// accent; OFF and any other mode use the plain icon in iconColor. In the ALL_TRACKS case
		// the final SRC_IN filter is the one that stays.
		ImageView repeatView = ((ImageView) findViewById(R.id.indicator_repeat));
		if (repeatView != null) {
			switch (playlistMode) {
				case OFF:
					repeatView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this,
							R.attr.colorPrimary));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Empty or null messages are dropped; otherwise the single Toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Ringtones
	//----------------------------------------------------------------------------------------------

	private boolean hasTelephony() {
		// Assumes telephony when TelephonyManager is unavailable; only a reported phone type of
		// NONE counts as no telephony.
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * The checks run in order: external storage must be mounted, the index must name an item, live
	 * streams are refused, and a ringtone needs telephony. Only then is SetRingtoneService started
	 * with the item, the playlist folder and the sound type.
	 */
	private void setItemAsSound(int trackIndex, int type) {
		boolean cardPresent = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cardPresent = true;
		}
		if (!cardPresent) {
			String typeResName = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type));
			Toast.makeText(this, typeResName,
					Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String typeResName = getSoundTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream,
								typeResName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Only the ringtone, notification and alarm types have names; any other type throws
	 * IllegalArgumentException, and every caller in this class passes one of those three.
	 */
	private String getSoundTypeName(int type) {
		String typeResName = null;
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_RINGTONE:
				typeResName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeResName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeResName = getString(R.string.alarm_sound);
				break;
		}
		return typeResName;
	}

	/**
	 * Example: title "T" with artist "A", no album and year "Y" gives "T (A, Y)"; a remote item
	 * adds a space and its uri. Without a title the uri alone is used. The result is always
	 * wrapped in the listening_to string, even when empty.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String autho = audioItem.artist;
				String reader = audioItem.album;
				String library = audioItem.year;
				boolean haveAuthor = (autho != null && autho.length() > 0);
				boolean haveReader = (reader != null && reader.length() > 0);
				boolean haveLibrary = (library != null && library.length() > 0);
				if (haveAuthor || haveReader || haveLibrary) {
					title += " (";
					if (haveAuthor) {
						title += autho;
						if (haveReader) {
							title += ", " + reader;
						}
						if (haveLibrary) {
							title += ", " + library;
						}
					} else if (haveReader) {
						title += reader;
						if (haveLibrary) {
							title += ", " + library;
						}
					} else if (haveLibrary) {
						title += library;
					}
					title += ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				text = title;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The view is looked up once and then reused; without it the text is dropped.
	 */
	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the title survives into the saved
	 * state and later checks.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	// Stops the time blinking and leaves the current time visible
	private void startTitleBlink() {
		if (controlsBlinker != null) {
			if (timeCurrentView != null) {
				controlsBlinker.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// AndromoActivity overrides
	//----------------------------------------------------------------------------------------------

	@Override
	protected final boolean isRootActivity() {
		// Tells the base class this screen is not the app's root activity; getActivityType
		// identifies it as "Audio".
		return false;
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}
}
