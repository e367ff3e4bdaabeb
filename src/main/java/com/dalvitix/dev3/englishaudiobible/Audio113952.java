/*
 * Runs an audio playlist screen. It builds or loads the playlist, lists it in a RecyclerView, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloads.
 * onStart binds both services and registers local receivers and onStop undoes it, so service
 * references are null-checked throughout. The playlist manager service loads, expands and saves
 * playlists and answers through PlaylistManagerReceiver, which installs the new playlist and syncs
 * the audio service. Track info is fetched by tasks started when dialog 3 is prepared; their
 * callbacks fill the trackInfo fields, which survive recreation through saved state, and open
 * dialog 2.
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
 * The activity is its own click, track-click and context-menu listener. It passes itself three
 * times to PlaylistAdapter and registers itself on each player button.
 */
public class Audio113952 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener,
		ContextMenuHelper.ContextMenuListener,
		ContextMenuHelper.ContextItemCallback
{
	/**
	 * Shared by every instance. isHelperEnabled queries it with the key "none".
	 */
	private static final AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected final boolean isHelperEnabled() { return activityHelper.isEnabled(this, "none"); }

	@Override
	protected final boolean isRootActivity() { return false; }

	@Override
	public final String[] getActivityClasses() { return this.getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected final String getActivityType() { return "Audio"; }

	@Override
	protected final String getActivityTitle() { return this.getString(R.string.Audio113952_activity_title); }

	@Override
	protected final void setContentLayout() { this.setContentView(R.layout.audio_main); }

	private static boolean sFirstLaunch = true;

	/**
	 * Text last given to setTrackTitle, kept even while the title view is missing. It is saved and
	 * restored with the instance so the title reappears after recreation. It is compared with the
	 * no_track string to decide whether a new title may replace it.
	 */
	private String statusText;

	/**
	 * Tracks whether cacheConnection is connected. It is set in the connection callbacks and
	 * cleared in onStop.
	 */
	private boolean cacheBound;

	/**
	 * Null until playerConnection connects, and again after onDestroy. Code that calls it
	 * unchecked is reached only after isPlayingOurPlaylist or controlsEnabled has already required
	 * it to be non-null.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects. While it is null, cache actions fall back to sending
	 * intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Obtained in onCreate and used to register and unregister the three receivers in onStart and
	 * onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The single cache scan in progress, if any. startPlaylistCacheTask replaces it and onStop
	 * cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                // The old scan is cancelled first so that only the newest one refreshes the list,
                // because onPostExecute skips cancelled tasks.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // Set before execute, because doInBackground reads the activity's playlist and
            // services through this field.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

	/**
	 * Reconciles cache records with the files on disk and with the audio service's current track.
	 * It returns whether any record changed, so onPostExecute redraws the list once rather than
	 * once per track. It runs off the main thread and reads the activity's fields directly.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Assigned by startPlaylistCacheTask before execute, and null until then.
		 */
		Audio113952 activity;

		@Override
		protected final void onCancelled() { }

		@Override
		protected final Boolean doInBackground(Object... params)
		{
			Playlist activityPlaylist = activity.playlist;
			// Becomes true whenever a cache record is changed, which tells onPostExecute to
			// redraw.
			boolean changed = false;
			if (activityPlaylist != null && activity.audioCacheService != null)
			{
				// Both settings are read once per scan, so a change made during the scan takes
				// effect on the next one.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// Decided once per run. The current track is only acted on when playingOurs is
					// also true, at the STOPPED reset and at the live-state block below.
					boolean playingOurs = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (playingOurs
							? activity.audioService.getCurrentItem()
							: AudioItem.empty());
					int count = activity.playlist.size();
					// isCancelled is checked on every pass, so a cancel from onStop or a newer
					// scan ends this one between tracks.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean current = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasEntry(uri))
							{
								// Fetched only after hasEntry has confirmed a record, so cacheItem
								// is used as non-null.
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// A cached flag survives only while caching is enabled and the
									// file is still on disk; otherwise the flag is cleared.
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setInCache(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download whose file exists becomes cached;
									// otherwise its state falls back to NONE. Either way the
									// record changed, so the list is marked for a redraw.
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setInCache(uri, true);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are started only when auto download is on, and
								// never for uncacheable items or live streams.
								if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										// Starting a download does not set changed, so a queued
										// item being started does not by itself redraw the list.
										activity.audioCacheService.download(item.uri, false);
									}
								}
								else
								{
									// A PLAYING or STREAMING mark left on a track the service is
									// no longer playing is reset to STOPPED.
									if (cacheState == CacheItem.CacheState.PLAYING
											|| cacheState == CacheItem.CacheState.STREAMING)
									{
										if (!playingOurs || !current)
										{
											// Cache item is playing, but service is not, or service is playing another track
											activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}

							// Runs after the stale-state reset above, so the current track always
							// ends with its live state. It also runs for URLs the cache has no
							// record of.
							if (playingOurs && current)
							{
								// When the service is neither playing nor paused, the record is
								// left as the earlier steps left it.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks are done; play states are
					// left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setInCache(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setInCache(uri, true);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}

				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
			}

			// Boxed to match AsyncTask's result type; onPostExecute unboxes it in its condition.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// A cancelled task must not touch the UI. recyclerView may be null if the activity's
			// views are gone.
			if (!this.isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Passed to TrackLabels.getLabel when share text would otherwise be empty.
	 */
	int currentTrackIndex = -1;

	/**
	 * Request code (1 to 3) of the ringtone, notification or alarm save that is waiting for a
	 * permission answer, or -1 when none is waiting.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Track index for that pending save, or -1. It is reset together with pendingPermissionType
	 * whenever a request finishes or is declined.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Reused by showToast and created on the first message.
	 */
	private Toast toast = null;

	/**
	 * The setters find these views on first use. onStop or playTrack null some of them so they are
	 * looked up again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * True when the track resources describe a playlist that the manager must expand. It makes
	 * onCreate load rather than build the playlist, enables refresh on restart and saving on stop,
	 * and is kept in saved state.
	 */
	private boolean playlistExpandable;

	/**
	 * Reset to false in onCreate. When true, onServiceConnected and refreshAdapter play track 0
	 * and then clear it.
	 */
	private boolean resumePlaylistPending;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedForConfigChange;

	/**
	 * Last toolbar colour passed to applyColors, which also paints the music controls bar with it.
	 */
	private int toolbarBackground;
	/**
	 * ARGB white at alpha 0xdf (223 of 255, about 87%), used until applyThemeColors runs.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Tint for the off states of shuffle and repeat, derived from primaryColor in
	 * applyThemeColors.
	 */
	private int secondaryColor = 0xdfffffff;

	/**
	 * Hosts the PlaylistAdapter, which refreshAdapter creates on first use.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * serviceBound is true once playerConnection connects. bindRequested stays true from
	 * bindService until onStop, so onStop also unbinds a connection that never arrived.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These switches are not assigned anywhere else in this class. Ringtone, notification and
	 * alarm entries therefore stay off and sharing stays on, which decides the context menu's
	 * items.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean timeVisible = false;

	/**
	 * Created with the activity, so it runs on the main thread; the track info paths post their
	 * dialog work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track index from the AutoPlayTrack intent extra, or -1. It is consumed by whichever of
	 * onServiceConnected and refreshAdapter first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio113952_activity_title);

		// The controls stub is optional. If it is absent, or inflates to nothing, the activity
		// runs without music controls.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the ids defined inside the music_controls layout.
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// Looked up after the stub is inflated so views it adds can be found.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// prev, next, shuffle and repeat are looked up fresh here; only play and pause are kept in
		// fields.
		ImageButton bn = (ImageButton)findViewById(R.id.prev);
		if (bn != null)
		{
			bn.setOnClickListener(this);
		}

		bn = (ImageButton)findViewById(R.id.next);
		if (bn != null)
		{
			bn.setOnClickListener(this);
		}

		bn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (bn != null)
		{
			bn.setOnClickListener(this);
		}
		bn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (bn != null)
		{
			bn.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; it is dereferenced right away and in many
		// handlers without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes do not alter its own size, which lets it skip a
		// full layout pass.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when track info was showing or being fetched when the activity was destroyed. It
		// forces a fresh playlist load (max age 0) below.
		boolean returningFromOrientationChange = false;

		// Check whether we're recreating a previously destroyed instance
		if (savedInstanceState != null)
		{
			// Restore value of members from saved state
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			returningFromOrientationChange = showingTrackInfo;
			// The bad-URL marker is restored so that a stream already known to be bad is not
			// fetched again after recreation.
			lastBadPageHtml = savedInstanceState.getString(LAST_BAD_P7_HTML);
			// A non-null item means a fetch was still running when the state was saved.
			gettingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (gettingTrackInfoItem != null)
			{
				returningFromOrientationChange = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			// Defaults to 0 when no offset was saved, which happens when the info dialog was not
			// showing.
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// These restore the refresh menu item and its spinner request before the options menu
			// is rebuilt.
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshPending = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		// A track index of -1 means there is no auto play request.
		if (intent != null)
		{
			// Get values from bundle
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Resume is never requested at creation, so only the auto play extra can start a track
		// when the service connects.
		resumePlaylistPending = false;

		// See if playlist has been expanded and saved earlier
		if (!Audio113952_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable track types mean the saved copy is loaded. Otherwise the playlist is
			// built right away from the resource arrays.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio113952_track_types,
					R.array.Audio113952_track_files);
			if (playlistExpandable)
			{
				// Remember that we have a refresh pending
				refreshPending = true;

				// A playlist up to a day old is fine, unless track info is being shown or fetched
				long maxAge = 0;
				if (!showingTrackInfo && !returningFromOrientationChange)
				{
					// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
					maxAge = 24 * 60 * 60 * 1000;
				}
				// The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
				// starts an expansion.
				loadPlaylist(maxAge);
			}
			else
			{
				// Not expandable: load the hard-coded files
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same playlist id as in expandPlaylist; the two must stay equal.
				expander.path = "Audio113952/playlist_254216_214224_113952";
				// Tracks come from four parallel resource arrays, the same ones that
				// expandPlaylist hands to the manager.
				Playlist.PlaylistExpander resources = expander.addTracks(
						this,
						R.array.Audio113952_track_files,
						R.array.Audio113952_track_titles,
						R.array.Audio113952_track_descriptions,
						R.array.Audio113952_track_types);
				resources.loadMode = Playlist.LoadMode.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				// The activity's class name serves as the playlist id, both here and in
				// expandPlaylist.
				resources.id = this.getClass().getName();
				playlist = resources.build();

				// Show the playlist to the user
				refreshAdapter();
			}
		}
		else
		{
			// A saved playlist exists, so none is built here; refreshPending only decides whether
			// the refresh menu item appears.
			if (savedInstanceState == null)
			{
				// Make sure the playlist can be refreshed whenever the app is launched from scratch
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio113952_track_types,
						R.array.Audio113952_track_files);
				refreshPending = playlistExpandable;
			}

			if (Audio113952_PlaylistManager.isExpanding(this))
			{
				// Show that a refresh is underway
				showRefreshAction();
			}
		}

		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display can be null, in which case lastRotation stays -1.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 selects the theme's own colours.
		applyThemeColors(-1);
	}

	/**
	 * Tints the player controls. Play, pause, prev, next and the title and time texts get
	 * primaryColor, while shuffle and repeat get secondaryColor. onCreate calls it with -1, and
	 * applyColors calls it with the requested colour.
	 */
	private void applyThemeColors(int backgroundColor)
	{
		// -1 is the theme sentinel. As an int it equals opaque white 0xFFFFFFFF, so that colour
		// cannot be requested as a custom colour.
		if (backgroundColor == -1)
		{
			// Theme default
			int toolbarColorsResID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarColorsResID != 0)
			{
				// primaryColor keeps its previous value when the theme has no toolbar style.
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarColorsResID));
			}
		}
		else
		{
			// Custom color setting
			primaryColor = backgroundColor;
		}
		// Derive the secondary color that will complement it
		secondaryColor = primaryColor;
		// With no toolbar theme attribute, the secondary colour stays equal to the primary.
		int toolbarColorsResID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarColorsResID != 0)
		{
			// The inactive colour computed here is the one updateShuffleIcon and updateRepeatIcon
			// use for the off states.
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarColorsResID), primaryColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	protected final void applyColors(int requestedToolbarBackground, int requestedBackgroundColor)
	{
		// -1 keeps the current toolbar background.
		if (requestedToolbarBackground != -1)
		{
			// Use requested toolbar background
			toolbarBackground = requestedToolbarBackground;
			// The music controls bar takes the requested toolbar colour when the layout has one.
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarBackground);
			}
		}

		// Set colors based on requested colors
		applyThemeColors(requestedBackgroundColor);
	}

	private static String eventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True while dialog 2 is meant to be showing. The info callbacks and showTrackInfo set it, and
	 * the dialog's OK button and cancel clear it. It is saved so that onPrepareDialog refills the
	 * dialog after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; each key must match in both places.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_P7_HTML = "LastBad7Html";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Contents of dialog 2. showTrackInfo, setTrackInfo and the info callbacks write them,
	 * onPrepareDialog reads them, and they are saved with the instance.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll of the dialog's scroll view. It is saved in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Item whose info is being fetched, or null. It is set before showDialog(3) and cleared when a
	 * result or error arrives or the progress dialog is cancelled.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The fetch in progress. onDestroy and the progress dialog's cancel listener both cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * volatile, so a value written from another thread is seen by isNewTrackInfo on the main
	 * thread.
	 */
	volatile String lastBadPageHtml;

	/**
	 * progressPending means the refresh spinner was requested before the menu existed.
	 * refreshPending means the refresh item belongs in the menu.
	 */
	private boolean progressPending;
	private boolean refreshPending;
	/**
	 * Null until the options menu is built, and whenever refresh is not offered.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Current playlist. The loaded, expanded or service copy may replace it, so code should read
	 * the field rather than keep an old reference.
	 */
	private Playlist playlist;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private TrackInfoLoader audioCacheHandle;

	private boolean isNewTrackInfo(String url)
	{
		// False for a null URL and for the URL recorded as having bad track info.
		return (url != null && !url.equals(lastBadPageHtml));
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// bindRequested stops a second bind while the first connection is pending. onStop resets
		// both flags so the next start binds again.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent prepIntent = new Intent(
					"com.dalvitix.dev3.englishaudiobible.audio.action.START",
					null,
					this,
					AudioService.class);
			// Player type 0 is sent with the START action, the same value used for every play
			// request in this class.
			prepIntent.putExtra(
					"com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
					0);
			bindService(
					prepIntent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

		// Each receiver is registered only while null; onStop unregisters and nulls it, so
		// registration happens once per start/stop pair.
		if (audioServiceReceiver == null)
		{
			// Five service broadcasts are registered. TRACK_CHANGED reaches AudioServiceReceiver
			// but is not acted on there.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");

			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// The actions carry this activity's own manager prefix, so only its own manager's
			// broadcasts arrive.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113952.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113952.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113952.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Called before the service connects, this shows the disabled, no-track state.
		updateControls();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart. EXPANDED re-expands; SAVED reloads a
		// copy up to a day old.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// See whether playlist has been expanded earlier
			PlaylistStatus status = Audio113952_PlaylistManager.getStatus(this);
			// The status is whatever the manager last recorded. Any other status leaves the
			// playlist as it is.
			if (status == PlaylistStatus.EXPANDED)
			{
				// Refresh the playlist
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load playlist, even if it is up to 24 hours old
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and current track are stored on every pause.
		savePlaylistPosition();

		retainedForConfigChange = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio113952_PlaylistManager.isSavingOrExpanding(this))
		{
			// Save playlist, if it hasn't been saved already
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			// Cancelling makes onPostExecute skip its list refresh.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

// The cache connection is unbound on every stop, and onStart binds it again every time.
unbindService(cacheConnection);
cacheBound = false;
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulled so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// Any refresh spinner is collapsed while the activity is hidden.
		hideRefreshAction();
	}

	/**
	 * True only with a bound service and a playlist that isSameAs the service's playlist.
	 * Receivers and controls use it to ignore other playlists.
	 */
	private boolean isPlayingOurPlaylist()
	{
		boolean playing = false;

		if (audioService != null && playlist != null)
		{
			playing = playlist.isSameAs(audioService.getPlaylist());
		}

		return playing;
	}

	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled and its item dropped before the activity goes away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;

		audioService = null;

		// The blink timer is stopped so it does not keep toggling the time view of a destroyed
		// activity.
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reschedules itself every 1000 ms only while playing, and stops by itself once playback
	 * stops. A position of -1 means not ready; SeekBar clamps it to 0.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						// Track info not ready yet
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Handles the AudioService binding. It adopts or seeds the service's playlist, applies any
	 * pending auto play or resume, and refreshes the controls and icons.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder must be a ServiceBinder holding the AudioService. The later steps check
			// for a null reference.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist sync below, so the seek bar and buttons reflect the service
			// right away.
			updateControls();

			// If we're playing and paused, turn on blinking clock
			if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			// Make sure the playlist being played locally is synced with the version in the audio service
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// The service instance is adopted so the activity, service and adapter share
					// one playlist object.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;

						// Reset track counter
						audioService.startPosition = 0;

						// Disable auto-start of next track as soon as current one finishes
						audioService.setAutoResume(false);

						// Make sure our recycler view is showing correct version
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Service isn't yet playing the current playlist - initialize it with our local playlist
					audioService.setPlaylist(playlist);

					// Reset track counter
					audioService.startPosition = 0;

					// Disable auto-start of next track as soon as current one finishes
					audioService.setAutoResume(false);
				}

				// See if we are supposed to be playing a different track from the one Activity instantiated with
				if (autoPlayTrack >= 0)
				{
					// Auto play starts only when the service is stopped, or paused on another
					// playlist, so a track that is playing is not interrupted. The request is
					// consumed either way.
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					resumePlaylistPending = false;
				}
				else if (resumePlaylistPending)
				{
					// Resume the previously playing track
					playTrack(0);
					resumePlaylistPending = false;
				}
			}

			updateIconsFromPrefs();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder must be a ServiceBinder, as for the player connection.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// The shared file and the per-activity file are set together on every bind.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadForMerge("Audio113952_cache.dat");
			// The scan starts only now, because startPlaylistCacheTask does nothing while
			// audioCacheService is null.
			startPlaylistCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCacheHandle = null;
		}
	};

	/**
	 * Each tick toggles the current-time label so it blinks while playback is paused.
	 * showTimeDisplay stops the timer and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// timeVisible holds the visibility to apply on this tick, and is flipped
				// afterwards.
				if (timeVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Updates the controls from service broadcasts. Every broadcast is ignored unless the service
	 * is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If the audio service is playing a different playlist, ignore the broadcast
			if (!isPlayingOurPlaylist())
			{
				return;
			}

			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant; valueOf throws on
				// null or on an unknown name.
				AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
				switch (ps)
				{
					case Preparing:
						// Indicate we're buffering
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing counts as playing for the buttons, so pause shows while the
						// track buffers.
						updatePlayPauseButtons(true);
						showTimeDisplay();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Stopped:
						// onStop nulls seekBar, so it is looked up again here before resetting.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						showTimeDisplay();
						// A stop blanks the title unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						showTimeDisplay();
						break;

					case Paused:
						// Paused keeps the time text in place and makes it blink until a later
						// state change calls showTimeDisplay.
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Show the state change
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
			{
				// Ignored until updateControls or a Stopped broadcast has found the seek bar.
				if (seekBar != null)
				{
					int progress = intent.getIntExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Update track title
				String newTitle = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Real text is blanked while stopped if a
				// message other than no-track is already showing.
				if (newTitle == null || newTitle.length() == 0)
				{
					// No text specified; set it to none
					newTitle = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						// Text specified, but unit isn't playing and there's a sticky message showing
						newTitle = "";
					}
				}
				setTrackTitle(newTitle);
			}
			else if (!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
			{
				// A null message leaves the current title in place.
				String error = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager. It installs a loaded or expanded playlist, starts an
	 * expansion when no saved copy loads, and ends the refresh spinner on an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dalvitix.dev3.englishaudiobible.Audio113952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Checked against the old local playlist before it is replaced. No merge happens
				// when there is no service or the service plays a different playlist; a service
				// with no playlist or a matching one does get the merge.
				boolean needMerge = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					needMerge = false;
				}

				// Restore current repeat/ shuffle modes
				Playlist.RepeatMode reoeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Now that playlist has been loaded, connect it to the adapter
				Playlist loadedPlaylist = Audio113952_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = reoeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateIconsFromPrefs();

					// Make sure the local copy is up to date
					savePlaylist();

					// With needMerge, the service is given this playlist again and its start
					// counter is reset, after syncServicePlaylist has already mapped the current
					// track.
					if (needMerge)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Only the loaded path refreshes the controls and the blink timer; the
					// expanded path below does not.
					updateControls();

					// If we're playing and paused, turn on blinking clock
					if (audioService != null && isPlayingOurPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio113952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Saved playlist not present (or not accessible), so expand it
				expandPlaylist();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio113952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same merge rule as PLAYLIST_LOADED, decided against the playlist shown before
				// the expansion.
				boolean needMerge = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					needMerge = false;
				}

				// Restore current repeat/ shuffle modes
				Playlist.RepeatMode reoeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Now that playlist has been expanded, connect it to the adapter
				Playlist expandedPlaylist = Audio113952_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = reoeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateIconsFromPrefs();

					if (needMerge)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Show that refresh is complete
				hideRefreshAction();
			}
			else if (!"com.dalvitix.dev3.englishaudiobible.Audio113952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvitix.dev3.englishaudiobible.Audio113952.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must be a PlaylistStatus constant name; valueOf throws on
				// anything else. Only ERROR_EXPANDING ends the refresh spinner.
				String s = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					// Extract the status from the intent
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// Show that refresh is complete
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/** Hands a newly loaded playlist to the audio service, keeping the current track where possible. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Compares against the field playlist rather than the argument. Both callers
				// assign the field to newPlaylist just before calling, so the two are the same
				// object there.
				if (!servicePlaylist.matches(playlist))
				{
					// The service is playing some other playlist, so leave it untouched and do not
					// hand it the new one.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's current index is trusted only if the item at that index is
					// still the service's current item. Otherwise the item is looked up in the new
					// playlist, first as an item and then by URL, and the index becomes -1 when
					// nothing matches.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null)
						{
							index = newPlaylist.indexOf(oldItem);
							if (index == -1)
							{
								// For example, suppose index 4 of the service's list no longer
								// holds the playing item. If the playing item is not found as an
								// item but its URL is at index 2 of the new list, index becomes 2.
								index = newPlaylist.indexOfUri(oldItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// If we were able to find currently playing track in new playlist, update its index
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state onto the new playlist; savePlaylistPosition
				// later stores it.
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist at all; in that case the new playlist
			// is installed without any index mapping.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Starts the manager's EXPAND action with a base playlist and the four track resource arrays.
	 * SAVE_AFTER_EXPANDING asks it to write the result to the same JSON file that loadPlaylist
	 * reads.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113952.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio113952_PlaylistManager.class);

		// Let the receiver know what to use as the base playlist
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Handed over through the static setPlaylist before the service starts. Results arrive as
		// PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
		expander.path = "Audio113952/playlist_254216_214224_113952";
		// Modes come from preferences, so the expanded playlist keeps the user's shuffle and
		// repeat choices.
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();

		Audio113952_PlaylistManager.setCurrentPlaylist(expander.build());

		// Let Playlist Manager know where to find strings for the base playlist
		i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113952_track_files);
		i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113952_track_titles);
		i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113952_track_descriptions);
		i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113952_track_types);

		// The same file name is used by loadPlaylist, savePlaylist and the load intent in the
		// context menu.
		i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113952_playlist.json");

		i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);

		// Indicate that refresh is underway
		showRefreshAction();
	}

	/**
	 * Binds playlist to the list, restarts the cache scan and restores the saved scroll position.
	 * It then applies any pending auto play or resume.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		// The first call creates the adapter; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			// Use adapter that shows multi-line rows
			RecyclerView.Adapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio113952);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// The cache scan restarts on every refresh, so cache states are checked against the
		// playlist just bound.
		startPlaylistCacheTask();
		if (prefs != null)
		{
			// listIndex is written by savePlaylistPosition and defaults to 0 on the first run.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// If we are supposed to automatically play a track, do so.
		if (playlist != null && audioService != null)
		{
			// Plays only if the service is stopped, or paused on another playlist; otherwise the
			// request is dropped. Without a playlist or service, autoPlayTrack is kept for
			// onServiceConnected.
			if (autoPlayTrack >= 0)
			{
				boolean playlistServiceMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (
								audioService.isPaused() && !playlistServiceMatch
						))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (resumePlaylistPending)
			{
				boolean playlistServiceMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (
								audioService.isPaused() && !playlistServiceMatch
						))
				{
					playTrack(0);
				}
			}
			else
			{
				// With no pending request, resumePlaylistPending is left as it is and the method
				// ends.
				return;
			}

			resumePlaylistPending = false;
		}
	}

	@Override
	public final void onTrackClicked(int position)
	{
		// Negative positions, such as no position, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		// Analytics
		eventName();
		this.getString(R.string.Audio113952_activity_title);
		// Logs the same Audio/Play event as the other play paths.
		Analytics.trackEvent("Audio", "Play", "Audio113952");
	}

	/**
	 * Selects position in the playlist. When the service is bound, it hands the service the
	 * playlist and sends a play intent for that index.
	 */
	private void playTrack(int position)
	{
		// Update the current track
		if (playlist != null)
		{
			// The current track moves even when no service is bound yet.
			playlist.setCurrentIndex(position);
		}

		// Start playing service
		AudioItem item = null;
		// recyclerView must be non-null here. Nothing plays unless the adapter returns an item and
		// the service is bound.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			// The item only decides whether to play; the service receives the index.
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			// Reset track counter
			audioService.startPosition = 0;
			// Disable auto-start of next track as soon as current one finishes
			audioService.setAutoResume(false);
			// Create a service intent to play the specified track and
			// bind it to the connection
			Intent newIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			newIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
			// startService delivers the play request, and the bind below reuses the same intent
			// when a bind is still needed.
			startService(newIntent);
			// Nulled so the title view is looked up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				// Not yet bound: bind with the play intent itself.
				bindRequested = true;
				// Bind to the service
				bindService(
						newIntent,
						playerConnection,
						Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// A separate shared file for shuffle and repeat modes. The list position uses the
		// activity-private getPreferences instead.
		return this.getSharedPreferences(
				"com.dalvitix.dev3.englishaudiobible.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the playlist, the icon and the preferences, in that
	 * order, then shows the toast text if given. Menu paths pass null to skip the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toast)
	{
		if (audioService != null)
		{
			// The service is told directly as well as through the playlist field, since its
			// playlist object may differ.
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}

		// Reflect the change on the UI
		updateRepeatIcon(newMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				// commit writes synchronously, so the mode is on disk before the toast appears.
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, reshuffling when
	 * switching to SHUFFLE. It then updates the icon and preferences and shows any toast text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When switching from SEQUENTIAL to SHUFFLE, re-shuffle
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// A service playlist whose order already matches the local one is not shuffled a
				// second time.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		// Reflect the change on the UI
		updateShuffleIcon(newMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored under PLAYLIST_MODE, the key that getShuffleMode reads.
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode reoeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// The default is "OFF". valueOf throws if the stored name is not a constant, and it
			// never returns null, so the fallbacks below run only when prefs is null.
			reoeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (reoeatMode == null)
		{
			if (playlist != null)
			{
				reoeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				reoeatMode = audioService.getRepeatMode();
			}
			else
			{
				reoeatMode = Playlist.RepeatMode.OFF;
			}
		}

		// For example, a stored "ONE_TRACK" gives ONE_TRACK, and no stored value gives OFF.
		return reoeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// The default is "SEQUENTIAL"; the same rules as getRepeatMode apply.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		// For example, a stored "SHUFFLE" gives SHUFFLE, and no stored value gives SEQUENTIAL.
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, the playlist's playback state and its current index in
	 * the activity's own preferences. refreshAdapter reads listIndex back.
	 */
	private void savePlaylistPosition()
	{
		// Save list position
		if (layoutManager != null)
		{
			// -1 when no row is fully visible, which is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// Save the player state of the currently selected playlist
						editor.putString("playbackState", playlist.playbackState.name());
						// The current index may be -1 and is stored as it is.
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes before returning, so the values are on disk before onPause
					// finishes.
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is saved only while a fetch runs, and onCreate treats its presence as a
		// fetch in progress.
		if (gettingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
		}
		savedInstanceState.putString(LAST_BAD_P7_HTML, lastBadPageHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is only read while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null)
		{
			View ssv = trackInfoView.findViewById(R.id.scrollview);
			if (ssv != null)
			{
				trackInfoScrollY = ssv.getScrollY();
				// Written only when the scroll view can be read, so onCreate's default of 0
				// applies otherwise.
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshPending);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds the per-track context menu, whose entries depend on the feature switches and on the
	 * cache and service state.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null)
		{
			// An invalid index adds no entries at all.
			if (playlist.isValidIndex(trackIndex))
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					// Item id is the track index and group is the action, as onContextItemSelected
					// expects.
					menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					// Without an item the track info entry is left out, but the other entries
					// still use the index.
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Ringtone is offered only on devices with a phone radio; saveToRingtone rejects
				// it otherwise anyway.
				if (ringtoneEnabled && isVoiceCapable())
				{
					menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundEnabled)
				{
					menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled)
				{
					menu.add(MENU_GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				// Cache entries are added by PlaylistAdapter, which is told whether this row is
				// the current track of the playlist the service is playing.
				PlaylistAdapter.addCacheMenuItems(menu, trackIndex, item, audioCacheService, audioService, isPlayingOurPlaylist() && playlist.isCurrentIndex(trackIndex));
				if (shareEnabled)
				{
					menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * The group id selects the action and the item id carries the track index.
	 * onContextItemSelected relies on both, so group values must stay distinct.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
	private static final int MENU_GROUP_CACHE_QUEUE = 12;
	private static final int MENU_GROUP_CACHE_STOP = 13;
	private static final int MENU_GROUP_PLAY_STREAM = 14;
	private static final int MENU_GROUP_PLAY_NORMAL = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_POSITION = 18;
	private static final int MENU_GROUP_UNCACHE = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items added by onCreateTrackContextMenu use the track index as their id.
		int trackIndex = item.getItemId();

		// An id of -1 goes straight to the superclass without checking the group.
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// Must be set before showDialog, because onPrepareDialog reads it to
						// choose and start the fetch.
						gettingTrackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;

			case MENU_GROUP_CACHE_AND_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Generate a request code
						int requestCode = RequestCodes.next();

						Playlist playlistOfTrack = playlist;
						String playlistTitle = audioItem.title;

						// Tell audio service to play track
						Intent intentPlay = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						intentPlay.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
						intentPlay.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						if (playlistOfTrack != null)
						{
							intentPlay.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlistOfTrack.id);
						}
						intentPlay.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113952_PlaylistManager.getActionPrefix());

						if (playlistTitle != null && !playlistTitle.isEmpty())
						{
							intentPlay.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", playlistTitle);
						}

						// Set up to reload playlist, in case we were started up from scratch
						Intent expandIntent = Audio113952_PlaylistManager.createLoadIntent(this, "Audio113952_playlist.json");
						// A second request code is drawn for the reload intent, so its
						// PendingIntent is kept apart from the play intent's.
						intentPlay.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), expandIntent, PendingIntent.FLAG_IMMUTABLE));

						// Create a pending intent to play track when it arrives
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, intentPlay, PendingIntent.FLAG_IMMUTABLE);
						// FLAG_IMMUTABLE stops whoever later sends the PendingIntent from changing
						// the play request.
						if (playIntent != null)
						{
							if (audioCacheService != null)
							{
								// With the cache service bound it is called directly; otherwise
								// the same download is requested through a service intent.
								audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
							}
							// Otherwise, hit the Audio Cache service directly.
							else
							{
								Intent intentCache = new Intent(
										"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intentCache.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
								intentCache.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
								intentCache.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playIntent);
								startService(intentCache);
							}

							// Analytics
							eventName();
							this.getString(R.string.Audio113952_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio113952");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case MENU_GROUP_CACHE_QUEUE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false);
						}
						else
						{
							Intent intentCache = new Intent(
									"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intentCache.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							intentCache.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
							startService(intentCache);
						}
					}
				}
				break;

			case MENU_GROUP_CACHE_STOP:
				// Cancelling needs a bound cache service; unlike download and delete, it has no
				// intent fallback.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Stream and normal play entries run the same code here.
			case MENU_GROUP_PLAY_STREAM:
				playTrack(trackIndex);

				// Analytics
				eventName();
				this.getString(R.string.Audio113952_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio113952");
				break;

			case MENU_GROUP_PLAY_NORMAL:
				playTrack(trackIndex);

				// Analytics
				eventName();
				this.getString(R.string.Audio113952_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio113952");
				break;

			case MENU_GROUP_PAUSE:
				// Pause and stop act only on the current track of the playlist the service is
				// playing; other rows are ignored.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					// Making sure track isn't set to auto-play next one
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					// Send pause command
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					// Making sure track isn't set to auto-play next one
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					// Send stop command
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case MENU_GROUP_RESET_POSITION:
				// A reset needs a bound audio service, even for rows other than the current track.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// For the track now playing, both the player and the stored position go back
					// to 0. For any other track only the stored position is cleared.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						// Making sure track isn't set to auto-play next one
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case MENU_GROUP_UNCACHE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent uncacheIntent = new Intent(
									"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							uncacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							startService(uncacheIntent);
						}
					}
				}
				break;

			// For example, a ringtone request on a device that can already write settings goes
			// straight to requestSavePermission(1, trackIndex).
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled)
				{
					// Write-settings permission is checked first; storage permission is requested
					// only after it is granted, via onActivityResult.
					if (canWriteSettings())
					{
						// See if we need permission to write to storage
						requestSavePermission(RINGTONE_PERMISSIONS_REQUEST_CODE, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_PERMISSIONS_REQUEST_CODE, trackIndex);
					}
				}
				break;

			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						// See if we need permission to write to storage
						requestSavePermission(NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE, trackIndex);
					}
				}
				break;

			case MENU_GROUP_ALARM_SOUND:
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						// See if we need permission to write to storage
						requestSavePermission(ALARM_SOUND_PERMISSIONS_REQUEST_CODE, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(ALARM_SOUND_PERMISSIONS_REQUEST_CODE, trackIndex);
					}
				}
				break;

			case MENU_GROUP_SHARE:
				if (shareEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String message = getListeningText(audioItem);
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
							}

							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
					{
						// ACTION_SEND with text/plain offers any app that accepts shared text.
						startActivity(sendIntent);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when its action found nothing to do.
		return true;
	}

	/**
	 * Codes 1 to 3 equal the ringtone, notification and alarm group values.
	 * onRequestPermissionsResult maps them to ringtone types 1, 2 and 4.
	 */
	private static final int RINGTONE_PERMISSIONS_REQUEST_CODE = 1;
	private static final int NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE = 2;
	private static final int ALARM_SOUND_PERMISSIONS_REQUEST_CODE = 3;

	/**
	 * Only 1, 2 and 4 are valid. getTypeName throws IllegalArgumentException for anything else,
	 * including a combination such as 3.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Saves the track as a ringtone type once storage permission is held. Otherwise it asks for
	 * the permission, showing an explanation first when Android wants one, and finishes in
	 * onRequestPermissionsResult.
	 */
	private void requestSavePermission(int requestCode, int trackIndex)
	{
		// Stored before asking because the permission result only carries the request code. The
		// positive button below reuses pendingPermissionType as that code.
		pendingPermissionType = requestCode;
		pendingPermissionTrack = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Either way, the answer returns to onRequestPermissionsResult with the stored code.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Requires an explanatory message to be shown to the user
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
						message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								switch (i)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// "Yes" button clicked - send request permission
										ActivityCompat.requestPermissions(
												Audio113952.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// "No" button clicked - clear any pending request
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;

								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								// Clear any pending request
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
			}
			else
			{
				// Request the permission.  Will be handled in onRequestPermissionResult callback
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission already held, so save at once and clear the pending request.
			switch (requestCode)
			{
				// Maps request codes 1, 2 and 3 to ringtone types 1, 2 and 4.
				case RINGTONE_PERMISSIONS_REQUEST_CODE:
					saveToRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
					break;

				case NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE:
					saveToRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
					break;

				case ALARM_SOUND_PERMISSIONS_REQUEST_CODE:
					saveToRingtone(trackIndex, RINGTONE_TYPE_ALARM);
					break;
			}
			// Clear any pending request
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument, while
	 * cancelling goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		// For example, code 2 with a grant saves pendingPermissionTrack as a notification sound,
		// while an empty result array saves nothing.
		switch (requestCode)
		{
			case RINGTONE_PERMISSIONS_REQUEST_CODE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					saveToRingtone(pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
				}
				break;
			}

			case NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					saveToRingtone(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			}

			case ALARM_SOUND_PERMISSIONS_REQUEST_CODE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					saveToRingtone(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
				}
				break;
			}

			default:
			{
				// Unknown codes go to the superclass, but the pending request is still cleared
				// below.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Clear any pending request
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Must differ from the storage request codes 1 to 3, since it comes back through
	 * onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSIONS_REQUEST_CODE = 50;

	/**
	 * Works like requestSavePermission, but always shows the explanation and then sends the user
	 * to the system write-settings screen for this package.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Store info about the pending request
		pendingPermissionType = requestCode;
		pendingPermissionTrack = trackIndex;

		// Requires an explanatory message to be shown to the user
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
				message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						switch (i)
						{
							// The settings screen's result code is ignored; onActivityResult
							// re-checks canWriteSettings instead.
							case DialogInterface.BUTTON_POSITIVE:
								// Result is handled in onActivityResult
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + Audio113952.this.getPackageName()));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSIONS_REQUEST_CODE);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// "No" button clicked - clear any pending request
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;

						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Clear any pending request
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	private boolean canWriteSettings()
	{
		boolean write = true;
		// Below API 23 the check always passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			write = Settings.System.canWrite(this);
		}

		return write;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields.
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(
								android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int whichButton)
									{
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								})
						.create();

				break;
			}

			case DIALOG_TRACK_INFO_PROGRESS:
			{
				// An indeterminate spinner that stays until a result, error or cancel path removes
				// dialog 3.
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								// Cancelling the progress dialog also stops the running fetch and
								// forgets its item.
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									gettingTrackInfoItem = null;
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								}
							}
						}
				);
				break;
			}

			default:
			{
				// Any other id is left to the superclass.
				result = super.onCreateDialog(id);
			}
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Each field's heading, line and text are shown only when the field is non-empty, and
			// hidden otherwise.
			if (showingTrackInfo && trackInfoView != null)
			{
				// The title row always shows, using track_has_no_title when the title is empty.
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the scroll position once the view has been laid out
							scrollView.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			// Read from the field because onPrepareDialog receives only the id, and the framework
			// calls it each time dialog 3 is shown.
			final AudioItem item = gettingTrackInfoItem;
			if (item != null)
			{
				// Live streams fetch stream metadata unless the URL is known bad, in which case
				// empty metadata is shown straight away.
				if (item.type.isLiveStream())
				{
					// Only fetch stream metadata we haven't already found to be bad
					if (isNewTrackInfo(item.uri))
					{
						gettingTrackInfoItem = item;
						// Stream metadata is fetched by MetadataFetchTask, which reports to the
						// download listener built for this item.
						MetadataFetchTask updateTask = new MetadataFetchTask(new Audio113952TrackDownloadListener(this, item));
						this.trackInfoTask = updateTask;
						updateTask.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, ShoutcastMetadata.empty());
					return;
				}

				// Not a live stream
				gettingTrackInfoItem = item;
				MetadataCallback onFinished = new Audio113952TrackInfoCallback(this, item);
				// Assets are opened from the app's own package as a file descriptor; other items
				// are fetched by URL with RemoteInfoTask.
				if (item.isAsset())
				{
					AssetInfoTask trackInfoUpdateTask = new AssetInfoTask(onFinished);
					this.trackInfoTask = trackInfoUpdateTask;
					try
					{
						String fromFile = item.uri;
						String playlistFolder = playlist != null ? playlist.folder : null;
						// Assets live under the playlist folder when one is set. For example,
						// folder "audio" and URL "a.mp3" open "audio/a.mp3".
						String path = (playlistFolder != null && !"".equals(playlistFolder))
								? playlistFolder + "/" + fromFile
								: fromFile;
						trackInfoUpdateTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException ie)
					{
						// On an open failure the task never starts, so the pending task and item
						// are cleared here.
						ie.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null)
						{
							// Dismissal is posted rather than done inline, so it runs after
							// onPrepareDialog returns.
							handler.post(
									new Audio113952TrackInfoErrorTask(this, item)
							);
						}
						return;
					}
				}

				RemoteInfoTask trackInfoUpdateTask = new RemoteInfoTask(onFinished);
				this.trackInfoTask = trackInfoUpdateTask;
				trackInfoUpdateTask.execute(new String[]{item.uri});
				return;
			}

			// Reached only when there is no item to describe; the progress dialog is dismissed and
			// the failure logged.
			if (handler != null)
			{
				handler.post(
						new Audio113952TrackInfoFailedTask(this)
				);
			}
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * Receives stream metadata and clears the pending fetch at once. Then, on the handler, it
	 * swaps dialog 3 for dialog 2 filled by setTrackInfo and logs whether the URL was new or known
	 * bad.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			// Listeners may run off the main thread, so the dialog swap is posted to the
			// activity's handler.
			handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);

							setTrackInfo(item, metadata);
							// New info always opens at the top. The saved scroll value only
							// matters when the dialog is rebuilt after recreation.
							trackInfoScrollY = 0;

							showingTrackInfo = true;

							// Display track info
							showDialog(DIALOG_TRACK_INFO);

							// The analytics label records whether this URL had been marked bad.
							if (isNewTrackInfo(item.uri))
							{
								Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
								return;
							}
							Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
						}
					}
			);
		}
	}

	/**
	 * Builds the dialog text from stream metadata: the song title is added under the item title,
	 * and status, listener counts and bitrate form the shoutcast block.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata)
	{
		// Both null and the empty() metadata count as having no data.
		if (metadata != null && metadata != ShoutcastMetadata.empty())
		{
			String newLine = System.getProperty("line.separator");
			// For example, title "Track" and song title "Song" give "Track", a blank line, then
			// "Song".
			if (metadata.getSongTitle().length() > 0)
			{
				// The stream title goes two line breaks below the item title.
				trackInfoTitle = item.title
						+ newLine
						+ newLine
						+ metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// A non-zero status counts as online.
			trackInfoShoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newLine
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ newLine
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ newLine
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ newLine
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always cleared; only the title, status and description carry
		// data.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean cachedFileExists(String fileName)
	{
		// False with no cache service, or with a null or empty file name.
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	private boolean isVoiceCapable()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a TelephonyManager counts as voice capable.
		return(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Starts SetRingtoneService with the item, the playlist folder and the ringtone type. Every
	 * failed check shows a toast instead.
	 */
	private void saveToRingtone(final int track, final int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		// Requires mounted external storage; live streams and ringtones on non-phone devices are
		// refused with a toast.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				// Get the selected item
				AudioItem audioItem = (playlist.isValidIndex(track))
						? playlist.getItem(track)
						: null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

						return;
					}

					if (!isVoiceCapable() && ringtoneType == RINGTONE_TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

						return;
					}

					// Create an intent to save this item
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_PERMISSIONS_REQUEST_CODE:
			{
				if (canWriteSettings())
				{
					// Permission now granted, so continue into the storage-permission step with
					// the remembered track.
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
					{
						// Now that the user has granted permission, continue where they were going
						requestSavePermission(pendingPermissionType, pendingPermissionTrack);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
			}
		}
		// Every request code still reaches the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps ringtone type 1, 2 or 4 to its display name for the toasts in saveToRingtone.
	 */
	private String getTypeName(int ringtoneType)
	{
		String name = null;
		switch (ringtoneType)
		{
			case RINGTONE_TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RINGTONE_TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RINGTONE_TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	private String getListeningText(AudioItem item)
	{
		String msg = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				// Each part counts only when it is non-null and non-empty.
				boolean gotAlbum = (album != null && album.length() > 0);
				boolean gotArtist = (artist != null && artist.length() > 0);
				boolean gotYear = (year != null && year.length() > 0);
				if (gotAlbum || gotArtist || gotYear)
				{
					// For title "T", album "A" and year "Y" this gives "T (A, Y)". Remote items
					// then get " " plus the URL appended.
					title += " (";
					if (gotAlbum)
					{
						title += album;
						if (gotArtist)
						{
							title += ", " + artist;
						}
						if (gotYear)
						{
							title += ", " + year;
						}
					}
					else if (gotArtist)
					{
						// For example, title "T" with only artist "B" gives "T (B)".
						title += artist;
						if (gotYear)
						{
							title += ", " + year;
						}
					}
					else if (gotYear)
					{
						title += year;
					}

					title += ")";
				}

				msg = title;
				if (item.isRemote())
				{
					if (msg.length() > 0)
					{
						msg += " ";
					}
					msg += item.uri;
				}
			}
			else
			{
				// Without a title the URL alone is used.
				String fname = item.uri;
				if (fname != null && fname.length() > 0)
				{
					msg = item.uri;
				}
			}
		}

		// Always wrapped in the listening_to text.
		return getString(R.string.listening_to, msg);
	}

	/**
	 * Handles the player buttons. Play, pause and stop go to the service as intents. Prev and next
	 * move the service's track, or only the local selection when the service is not on this
	 * playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service is always given this playlist before play, so Play switches it
					// away from any other playlist.
					audioService.setPlaylist(playlist);

					// Reset track counter
					audioService.startPosition = 0;

					// Create a service intent to play the first, or current, track
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					// Plays the playlist's current track, or index 0 when there is no playlist.
					intent.putExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
							(playlist != null)
									? playlist.getCurrentIndex()
									: 0);
					intent.putExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
							0);
					startService(intent);

					// Analytics
					eventName();
					this.getString(R.string.Audio113952_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio113952");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// Tell the audio service to pause
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// With the service on our playlist the service moves; otherwise only the local
				// selection moves and the list is redrawn.
				if (isPlayingOurPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				else
				{
					// Get previous track
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingOurPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				else
				{
					// Get next track
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (currentRepeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only while a refresh is possible. A spinner requested before the
		// menu existed is started now.
		if (refreshPending)
		{
			// Kept so that showRefreshAction and hideRefreshAction can expand or collapse it.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				// Show action as progress
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored modes each time the menu opens.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null)
			{
				int resourceId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(resourceId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				int resourceId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						resourceId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resourceId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(resourceId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// handled is false so super also receives the item after the mode changes.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; without one the item goes to super.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			// This entry only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// Save current position
				savePlaylistPosition();

				// Show that refresh is underway
				expandPlaylist();

				// Analytics
				eventName();
				this.getString(R.string.Audio113952_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio113952");
				// Two events are sent, one labelled with the activity name and one with no label.
				Analytics.trackEvent("Audio", "Refresh", null);
				break;
			case R.id.stop:
				// Tell the audio service to stop
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share:
				// For example, a remote track playing with now-playing text "X" gives the
				// listening_to text for "X", a space, then the track's URL.
				String msg = "";
				// The service's now-playing text is preferred. Otherwise the playlist's current
				// item is used, and a track label is the last fallback.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						msg = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (msg.length() > 0)
						{
							msg += " ";
						}
						msg += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					msg = getListeningText(playlist.getCurrentItem());
				}

				if (msg.length() == 0)
				{
					msg = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(sendIntent);

				break;

			default:
				handled = false;
		}

		if (handled)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void showRefreshAction()
	{
		// Before the menu exists the request is remembered in progressPending and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even without a menu item, so a later onCreateOptionsMenu does not start the
		// spinner.
		progressPending = false;
	}

	private void updatePlayPauseButtons(boolean playingAll)
	{
		// Pause shows only while our playlist is playing; exactly one of the two buttons is
		// visible.
		boolean playingCurrent = (playingAll && isPlayingOurPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playingCurrent)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playingCurrent)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Tints the shuffle button with secondaryColor for SEQUENTIAL and primaryColor for SHUFFLE.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				// Shuffle keeps the current drawable and only changes its colour.
				case SHUFFLE:
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain drawable and
	 * differ in tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// One Toast is reused so rapid toggles replace the text instead of queueing.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up on first use and kept afterwards.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even without a view, because it is saved in instance state.
		this.statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Ends blinking and leaves the time visible. It is called on Preparing, Stopped and Playing,
	 * and when the controls are disabled.
	 */
	private void showTimeDisplay()
	{
		if (blinkTimer != null)
		{
			// Only acts once currentTimeView has been found.
			if (currentTimeView != null)
			{
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service. When the service is not on
	 * this playlist it resets them to an idle state instead.
	 */
	private void updateControls()
	{
		// Looked up again on every call because onStop nulls it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			boolean controlsEnabled = true;

			// Controls work only while the service plays this activity's playlist.
			if (audioService == null || !isPlayingOurPlaylist())
			{
				controlsEnabled = false;
			}

			if (controlsEnabled)
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The seek bar's range is the track duration, which getCurrentPosition values
					// are set against.
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown one only when no title is shown, or
					// the no-track text is.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int player_position = audioService.getCurrentPosition();
					if (player_position != -1)
					{
						seekBar.setProgress(player_position);
						setCurrentTime(TimeFormatter.format(player_position));
					}
					else
					{
						// Track info not ready yet
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int trackMillis = audioService.getDuration();
					// A duration of -1 shows 0:00.
					if (trackMillis != -1)
					{
						setTotalTime(TimeFormatter.format(trackMillis));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Each call sets a new listener, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int seekPos, boolean fromTouch)
							{
								if (fromTouch)
								{
									if (audioService != null)
									{
										// A touch seeks only on our playlist, but the time label
										// follows the thumb either way.
										if (isPlayingOurPlaylist())
										{
											audioService.seekTo(seekPos);
										}
										setCurrentTime(TimeFormatter.format(seekPos));
									}
								}
							}
						});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else // Controls disabled
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTimeDisplay();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load Audio113952_playlist.json if it is no older than maxAgeMillis.
	 * onCreate passes 0 to demand a fresh copy and one day otherwise.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Load playlist
		Intent i = new Intent(
				"com.dalvitix.dev3.englishaudiobible.Audio113952.PlaylistManager.action.LOAD",
				null,
				Audio113952.this,
				Audio113952_PlaylistManager.class);
		i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113952_playlist.json");
		i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	/**
	 * The manager writes the playlist to the same file loadPlaylist reads. PlaylistManagerReceiver
	 * takes no action on the PLAYLIST_SAVED broadcast that follows.
	 */
	private void savePlaylist()
	{
		// Save playlist
		Intent i = new Intent(
				"com.dalvitix.dev3.englishaudiobible.Audio113952.PlaylistManager.action.SAVE",
				null,
				Audio113952.this,
				Audio113952_PlaylistManager.class);
		i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113952_playlist.json");
		// The playlist is handed over statically before the service starts.
		Audio113952_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	private void updateIconsFromPrefs()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
