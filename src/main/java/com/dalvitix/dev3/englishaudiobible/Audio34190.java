/*
 * Shows one playlist of audio tracks with transport controls, a seek bar and shuffle and repeat
 * indicators. Playback runs in the bound AudioService and downloads run in the bound
 * AudioCacheService. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded through Audio34190_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist. onStart binds both services
 * and registers three receivers, and onStop undoes all of it; each service connection then
 * reconciles the activity's playlist with the service's. CacheSyncTask walks the playlist off the
 * UI thread to bring cache entries in line with the files on disk and with the service's playback
 * state. Context menus, permission prompts and managed dialogs drive ringtone setting, sharing,
 * downloads and a track-info dialog filled by asynchronous metadata tasks.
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

import com.dalvitix.dev3.englishaudiobible.AudioService.PlaybackState;
import com.dalvitix.dev3.englishaudiobible.CacheItem.CacheState;
import com.dalvitix.dev3.englishaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev3.englishaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The list adapter calls back into onTrackClicked and onCreateTrackContextMenu, and the transport
 * buttons route through onClick, so almost every user action ends in one of the switch statements
 * below.
 */
public class Audio34190 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
	/**
	 * Background pass over the playlist that reconciles each cache entry with the file on disk
	 * and, when the player service is bound, with the track it is playing. It returns true when
	 * any entry changed, so onPostExecute redraws the list only when needed. The activity field
	 * must be set before execute(), as startPlaylistCacheTask does.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		@Override
		protected final void onCancelled() {}

		@Override
		protected final Boolean doInBackground(final Object... params) {
			// Set by every branch that writes to the cache service; it becomes the task result.
			boolean changed = false;

			// With no playlist or no bound cache service there is nothing to reconcile, and the
			// task reports no change.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					final AudioCacheService cacheService = activity.audioCacheService;
				}

				return changed;
			}

			// Both settings are read once, so a change made while the pass runs only takes effect
			// on the next pass.
			final boolean keepCachedFiles = CacheSettings.isCacheEnabled();
			final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

			// With the player bound, the pass also queues downloads and writes playing, streaming,
			// paused and stopped states; without it, only the file checks in the else branch run.
			if (activity.audioService != null) {
				// When the service plays some other playlist, the item compared against is
				// AudioItem.empty(), and the playing-state block further down also requires
				// isPlayingCurrentPlaylist to be true.
				final boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				final AudioItem playingItem = (isPlayingCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
				final int count = activity.playlist.size();

				// isCancelled() is checked on every iteration, so a cancel from onStop or from a
				// newer task ends the loop after the current item.
				for (int i = 0; i < count && !isCancelled(); i++) {
					final AudioItem item = activity.playlist.getItem(i);
					// Null items are skipped rather than ending the pass.
					if (item == null) {
						continue;
					}
					final String uri = item.uri;
					final boolean isPlayingItem = item.isSameAs(playingItem);
					if (activity.audioCacheService.hasEntry(uri)) {
						final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						// A cached entry stays cached only if caching is enabled, the entry has a
						// non-empty file name and the file at getPath exists; otherwise it is
						// marked as not in the cache. For example, with caching turned off every
						// cached entry of the playlist is cleared and the list is redrawn.
						if (cacheItem.cached) {
							boolean keepFile = false;
							if (keepCachedFiles
									&& activity.audioCacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0) {
								final String cacheFilename = activity.audioCacheService.getPath(uri);
								keepFile = new File(cacheFilename).exists();
							}
							if (!keepFile) {
								activity.audioCacheService.setInCache(uri, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheState.DOWNLOADED) {
							boolean keepFile = false;
							if (keepCachedFiles
									&& activity.audioCacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0) {
								final String cacheFilename = activity.audioCacheService.getPath(uri);
								keepFile = new File(cacheFilename).exists();
							}
							if (keepFile) {
								activity.audioCacheService.setInCache(uri, true);
							} else {
								activity.audioCacheService.setState(uri, CacheState.NONE);
							}
							changed = true;
						}
						// A queued entry starts downloading only when auto-download is on, the
						// item is downloadable and it is not a live stream.
						final CacheState state = cacheItem.state;
						if (downloadQueued && state == CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.audioCacheService.download(item.uri, false);
							}
						} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
							if (!isPlayingCurrentPlaylist || !isPlayingItem) {
								activity.audioCacheService.setState(uri, CacheState.STOPPED);
								changed = true;
							}
						}
					}
					// The service's current item is then given its live state: STREAMING or
					// PLAYING while it plays, PAUSED while paused; a stopped service leaves the
					// entry as it was.
					if (isPlayingCurrentPlaylist && isPlayingItem) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setState(uri, CacheState.STREAMING);
							} else {
								activity.audioCacheService.setState(uri, CacheState.PLAYING);
							}
							changed = true;
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setState(uri, CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// Without the player service, only the file checks run, so no queued download
				// starts and no playback state is written.
				final int count = activity.playlist.size();

				for (int i = 0; i < count && !isCancelled(); i++) {
					final AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					final String uri = item.uri;
					if (activity.audioCacheService.hasEntry(uri)) {
						final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						if (cacheItem.cached) {
							boolean keepFile = false;
							if (keepCachedFiles
									&& activity.audioCacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0) {
								final String cacheFilename = activity.audioCacheService.getPath(uri);
								keepFile = new File(cacheFilename).exists();
							}
							if (!keepFile) {
								activity.audioCacheService.setInCache(uri, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheState.DOWNLOADED) {
							boolean keepFile = false;
							if (keepCachedFiles
									&& activity.audioCacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0) {
								final String cacheFilename = activity.audioCacheService.getPath(uri);
								keepFile = new File(cacheFilename).exists();
							}
							if (keepFile) {
								activity.audioCacheService.setInCache(uri, true);
							} else {
								activity.audioCacheService.setState(uri, CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(final Boolean result) {
			// doInBackground returns a boxed boolean on every path, so unboxing here does not meet
			// null.
			final boolean changed = result;
			final boolean isCancelled = isCancelled();
			// A cancelled task leaves the list alone, so a superseded pass cannot redraw with
			// stale results.
			if (!isCancelled && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * The activity whose playlist and services are read; it is read from the background thread
		 * while the UI thread may replace those fields.
		 */
		Audio34190 activity;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {}
	}

	/**
	 * Registered in onStart for the two result actions that SetRingtoneService broadcasts, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the results of LOAD, EXPAND and SAVE requests sent to Audio34190_PlaylistManager.
	 * Loaded and expanded playlists are handed over through the manager's static
	 * getLoadedPlaylist, not through the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio34190.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares against the old
				// playlist: the service only receives the new list if it had none or was playing
				// the old one.
				final boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The modes come from preferences, so a loaded playlist takes the user's current
				// shuffle and repeat choice instead of whatever it carried.
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				// A null result leaves the current playlist and the view untouched.
				Playlist loadedPlaylist = Audio34190_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded playlist is written back through the manager's SAVE
					// action.
					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// A paused service on this playlist makes the current-time label blink again
					// after the reload.
					if (audioService != null && isServicePlaylistCurrent()
							&& audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager reports that no usable saved copy was loaded, so the playlist is
				// expanded from the resource arrays instead.
				expandPlaylist();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34190.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded playlist, but with no save here, since expandPlaylist
				// already asks the manager to save after expanding.
				final boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio34190_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when no playlist was handed over, so the refresh spinner cannot stay
				// on.
				stopRefreshAnimation();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34190.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34190.PlaylistManager.broadcast.ERROR".equals(action)) {
			    // The status extra holds a PlaylistStatus name; valueOf throws
			    // IllegalArgumentException for a name the enum does not have. Only an expansion
			    // error has a visible effect, which is stopping the refresh spinner.
			    final String extraStatus = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
			    if (extraStatus != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives the player service's broadcasts and mirrors them into the seek bar, time labels,
	 * title and play and pause buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so playback started from another playlist does not move these controls.
			if (!isServicePlaylistCurrent()) {
				return;
			}
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				final String stateText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or holds a name PlaybackState
				// lacks.
				final PlaybackState state = PlaybackState.valueOf(stateText);
				switch (state) {
					case Stopped:
						// The seek bar may be null here because onStop drops the field; it is
						// looked up again.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A title is cleared on stop, but the no-track message is left in place.
						if ((statusText != null)
								&& !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					// While paused, the current-time label blinks through the blinker runnable.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Preparing already shows the pause button and the new track's title, and
					// resets progress to zero before the duration is known.
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}
				// Any state change redraws every row so the row markers follow the service.
				final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// updateSeekBar sets from getDuration.
					final int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no-track message. When the service is stopped, any
				// other title is replaced by an empty string, unless the label already shows the
				// no-track message.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)) {
						if ((statusText != null)
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setStatusText(nowPlayingText);
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				// Error messages replace the title line; an error without a message changes
				// nothing.
				final String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Last text put in the title view. It is saved in the instance state and compared with the
	 * no-track string to decide whether updateSeekBar should overwrite it.
	 */
	private String statusText;
	private int musicControlsColor;
	/**
	 * Set when the cache service connects and cleared when it disconnects.
	 */
	private boolean cacheBound;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True while the track-info dialog is open; saved across recreation so the playlist load in
	 * onCreate uses a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Metadata task currently running for the track-info dialog; cancelled in onDestroy and when
	 * the progress dialog is cancelled.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Item whose information is being fetched. It is parcelled into the saved state, and
	 * onPrepareDialog for dialog 3 starts a fetch for it.
	 */
	AudioItem pendingItem;
	/**
	 * URL compared against in isNotBadHtml; volatile, so a write from any thread is seen by the
	 * next read on the UI thread.
	 */
	volatile String lastBadHtml;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * When true, the first track plays as soon as both the playlist and the player service are
	 * present.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	/**
	 * Whether the track arrays describe a playlist that must be expanded by the manager; saved in
	 * the instance state.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static boolean firstLaunch = true;
	/**
	 * Index passed to TrackLabels.getLabel for the fallback share text.
	 */
	int appNameIndex = -1;
	private Playlist playlist;
	private TrackInfoLoader playlistLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private MenuItem refreshMenuItem;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Records a request to show the refresh spinner made before the options menu exists;
	 * onCreateOptionsMenu starts the spinner when it sees this flag.
	 */
	private boolean startProgressWhenReady;

	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Decides whether the refresh menu item is kept; saved in the instance state.
	 */
	private boolean needRefresh;
	
	private Toast toast = null;
	/**
	 * Replaced in applyThemeColor whenever the toolbar theme resolves.
	 */
	private int themeColor = -536870913;
	private int themeColorInactive = -536870913;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBinding is set before bindService and serviceBound once connected, so onStart does
	 * not bind twice and onStop unbinds in either case.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Alternates on each blinker tick to hide and show the current-time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the UI thread, so posted runnables touch views on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; consumed once
	 * the service and playlist are both ready.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each tick flips the current-time label between visible and invisible; started while paused
	 * and stopped by stopBlinking and onDestroy.
	 */
	private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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

    /**
     * Once connected, the cache service is pointed at the shared cache file, merges entries from
     * this activity's own cache file, and a sync pass starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// selectCache runs before loadForMerge, so the merge goes into the selected cache.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadForMerge("Audio34190_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
    };

	/**
	 * On connect, the activity's playlist is reconciled with the service's and any pending
	 * auto-play runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// The controls are refreshed first so they show the service's current track and
			// position.
			updateSeekBar();
			if ((audioService != null) && isServicePlaylistCurrent()) {
				if (audioService.getState() == PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			Playlist serviceList;

			if (playlist != null && audioService != null) {
				serviceList = audioService.getPlaylist();

				// A service with no playlist or an empty one takes this playlist without resuming;
				// a service already holding the same playlist has its instance adopted here and by
				// the adapter, so both sides share one object.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter) adapter).setPlaylist(serviceList);
						}
					}
				}

				// Auto-play from the intent starts only when the service is stopped, or paused on
				// another playlist, so a track already playing here is not restarted; the request
				// is consumed either way.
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

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Polls the playback position once a second while the service plays, reposting itself on the
	 * seek bar and ending when playback stops. updateSeekBar starts the loop. A position of -1
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			final int playbackPosition = audioService.getCurrentPosition();
			if (playbackPosition != -1) {
				seekBar.setProgress(playbackPosition);
				setCurrentTime(TimeFormatter.format(playbackPosition));
			} else {
				seekBar.setProgress(playbackPosition);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	protected final boolean isRootActivity() {
		return false;
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}
	
	@Override
    protected final boolean isHelperEnabled() {
    	// The helper is looked up with the fixed key "none".
    	return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
    	return getString(R.string.Audio34190_activity_title);
	}
    
	@Override
    protected final void setContentLayout() {
    	setContentView(R.layout.audio_main);
	}

	/**
	 * Restores saved state, wires the controls, then either builds the playlist at once or asks
	 * the manager to load it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Create the toolbar
		setActivityTitle(R.string.Audio34190_activity_title);

		// The stub is replaced by the music controls layout; with View.NO_ID the inflated views
		// keep their own ids, so the findViewById calls below find them.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
		// other buttons only need a listener.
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

		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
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

		// The layout must contain the recycler view; several later methods read it without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pendingItem means a track-info fetch was under way, which counts as
			// restoring the dialog.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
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
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get initial configuration from the Intent
		final Intent intent = getIntent();
		if (intent != null) {
			// Read on every creation, including recreation after rotation.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its saved copy if that
		// copy is at most 24 hours old (24 × 60 × 60 × 1000 = 86,400,000 ms), or with a maximum
		// age of 0 while the track-info dialog is being restored.
		if (!Audio34190_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio34190_track_types, R.array.Audio34190_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long refreshTimeMilliSecs = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || restoringTrackInfo) {
					refreshTimeMilliSecs = 0;
				}
				loadPlaylist(refreshTimeMilliSecs);
			} else {
				// A playlist that is not expandable is built here from the resource arrays, so no
				// manager round trip is needed.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio34190/playlist_254216_214224_34190";
				final Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio34190_track_files, R.array.Audio34190_track_titles, R.array.Audio34190_track_descriptions,
                                R.array.Audio34190_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				// The class name is also the id that expandPlaylist gives its playlist.
				tracks.id = getClass().getName();
				playlist = tracks.build();
				updatePlaylistView();
			}
		} else {
			// While the manager is busy, the flags are only recomputed on a fresh start; after
			// recreation they come from the saved bundle.
			if (savedInstanceState == null) {
        		needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio34190_track_types, R.array.Audio34190_track_files);
        	}

			// An expansion still in progress gets its spinner back; startRefreshAnimation defers
			// it until the menu exists.
			if (Audio34190_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the colour from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Colours the transport controls with the active theme colour and the shuffle and repeat
	 * indicators with the inactive one; updateShuffleIndicator and updateRepeatIndicator later
	 * recolour the indicators by mode. A colour of -1 means derive it from the toolbar theme; if
	 * that theme is missing, the previous colour stays.
	 */
	private void applyThemeColor(final int color) {
		if (color == -1) {
			final int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			themeColor = color;
		}

		themeColorInactive = themeColor;
		final int themeAttr = R.attr.toolbar_theme;
		final int themeRes = ThemeUtils.getThemeResId(this, themeAttr);
		if (themeRes != 0) {
			themeColorInactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), themeColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * The music controls background changes only when a toolbar colour other than -1 is given; the
	 * text and icon colours are always reapplied.
	 */
	@Override
	protected final void applyColors(final int toolbarColor, final int color) {
		if (toolbarColor != -1) {
			musicControlsColor = toolbarColor;
			final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(musicControlsColor);
			}
		}

		applyThemeColor(color);
	}
	
	/**
	 * Binds the player service only if it is neither bound nor binding, and starts and binds the
	 * cache service on every start.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

		// Each receiver is created and registered once per start; onStop unregisters it and nulls
		// the field, so the next onStart registers a fresh one. All three use the local broadcast
		// manager, so they only see broadcasts sent inside this app.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34190.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34190.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34190.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	
		// Brings the controls up to date even before the player service connects.
		updateSeekBar();
	}

	/**
	 * Returning from the background re-expands a playlist whose last status was EXPANDED, and
	 * reloads one whose last status was SAVED with the same 24-hour maximum age used in onCreate.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			
			final PlaylistStatus status = Audio34190_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long refreshTimeMillis = 24 * 60 * 60 * 1000;
				loadPlaylist(refreshTimeMillis);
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

		// The first visible row is saved so updatePlaylistView can scroll back to it.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist unless the manager is busy, cancels the sync pass, unbinds both services
	 * and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio34190_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }

		// The player is unbound whether its connection completed or not; the cache connection is
		// unbound unconditionally because onStart always binds it.
		if (serviceBound || serviceBinding) {
    		unbindService(playerConnection);
    		serviceBound = false;
            serviceBinding = false;
        }
		unbindService(cacheConnection);

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these cached views makes the next update look them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the metadata task first keeps it from calling back into a destroyed activity
		// through onTrackInfoLoaded.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view, since trackInfoScrollY is only
		// updated here and on a new load.
		if (showingTrackInfo && trackInfoView != null) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Seeds the manager with a playlist built from the path and current modes but without the
	 * addTracks call used in onCreate, then asks it to expand the tracks from the resource arrays.
	 * The manager saves the result to the same JSON file and reports back through
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34190.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio34190_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio34190/playlist_254216_214224_34190";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio34190_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
		        R.array.Audio34190_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
		        R.array.Audio34190_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		        R.array.Audio34190_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio34190_track_types);
    	intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34190_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		// Without a bound cache service nothing starts; cacheConnection calls this again once the
		// service connects. Cancelling the old task also keeps its result from redrawing the list.
		if (audioCacheService != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It also restores
	 * the saved scroll position, starts a cache sync, and runs any pending auto-play under the
	 * same stopped-or-paused-elsewhere rule used in the player connection.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}

        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
    	if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio34190));
    	} else {
    		adapter = recyclerView.getAdapter();
    		if (adapter != null) {
    			((PlaylistAdapter) adapter).setPlaylist(playlist);
    		}
    	}
    	// Each new playlist gets a fresh pass, so its rows show the current cache state.
    	startPlaylistCacheTask();

		final SharedPreferences info = getPreferences(MODE_PRIVATE);
		if (info != null) {
			// Defaults to the first row when nothing has been saved.
			final int index = info.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				// Start at the first track
				final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Unlike the player connection, this pending auto-play does not start a track the
				// service is already paused on within this playlist.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				// With nothing to auto-play, the method returns before touching autoPlayPending.
				return;
			}

			autoPlayPending = false;
		}
	}
	
	@Override
	public final void onTrackClicked(final int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getString(R.string.Audio34190_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio34190");
	}

	/**
	 * Moves this playlist to the track, hands the playlist to the service and sends the play
	 * action with the track index. The item is looked up through the adapter; if none exists, the
	 * method returns after the index has been set on the playlist.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final RecyclerView.Adapter<?> listAdapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (listAdapter != null) {
			item = ((PlaylistAdapter) listAdapter).getItem(trackIndex);
		}
		
		if (item == null) {
			return;
		}
		
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// Clearing the cached title view lets updateSeekBar overwrite the title with the new
			// track's text.
			trackTitleView = null;
			// Starting the service with this intent and binding with it lets a service that was
			// not yet bound be connected to this activity.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Shuffle and repeat modes live in this named preferences file, which has a fixed name rather
	 * than one per activity.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service and this playlist, updates the indicator and stores
	 * it with a synchronous commit. A toast appears only when a non-empty message is given.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the shuffle mode to this playlist and to the service's playlist. When shuffling, the
	 * service's list is reshuffled only if its order differs from this playlist's, so a list that
	 * already has the same order is not shuffled a second time.
	 */
	private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (!(playlist != null && serviceList.hasSameOrder(playlist))) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored preference wins; with nothing stored the result is OFF. A stored name that
	 * RepeatMode lacks makes valueOf throw. The playlist and service fallbacks only apply when
	 * getAudioPreferences returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}
	
	/**
	 * Same lookup order as getRepeatMode, defaulting to SEQUENTIAL under the PLAYLIST_MODE key.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Stores the first completely visible row, with -1 (no such row) becoming 0, plus the
	 * playlist's playback state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			final SharedPreferences info = getPreferences(Context.MODE_PRIVATE);
			if (info != null) {
				final SharedPreferences.Editor editor = info.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shows the share action in the toolbar when sharing is enabled. The refresh item is kept only
	 * when needRefresh is set, and a spinner requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
	            startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the base activity's createOptionsMenu with the same inflater and menu.
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Checks the submenu entries that match the stored modes; for example, a stored ONE_TRACK
	 * checks repeat_mode_single, and any shuffle mode other than SEQUENTIAL checks
	 * shuffle_mode_on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.shuffle_mode_off;
				if (getShuffleMode() != ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_on;
				}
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
				final RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// The scroll position is saved before expanding so the list can return to it when the
		// expanded playlist arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			handled = true;
			getEventName();
			getString(R.string.Audio34190_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio34190");

			Analytics.trackEvent("Audio", "Refresh", null);
			break;
		case R.id.goto_current_track:
		    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Repeat choices need a playlist to count as handled; without one they fall through to the
		// base class.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// The shuffle entries are applied without marking the item handled, so the base class also
		// sees them.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		// Prefers the service's now-playing title, adding the URI for a remote item; otherwise it
		// uses the playlist's current item. With neither, it falls back to a listening-to line
		// with the app label.
		case R.id.share:
			String shareText = "";

			String nowPlaying = "";

			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = getShareText(playlist.getCurrentItem());
			}
				
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, appNameIndex));
			}
			shareText = nowPlaying;

			final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			
			handled = true;
			break;
		case R.id.stop:
	        // The stop action goes to the service's own class, so the running service handles it.
	        if (audioService != null) {
	            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        }
			handled = true;
			break;
		}
		
		if (handled) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Central check used by the receivers and controls: true only when both the service and a
	 * playlist exist and the service is playing a playlist that isSameAs this one.
	 */
	private boolean isServicePlaylistCurrent() {
		return (audioService != null)
				&& (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Every entry uses the row position as its item id and a group id for the action: 6 for track
	 * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads
	 * both back. The ringtone entry also needs a telephony-capable device.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			// Cache actions are added by the adapter, which is told whether this row is the
			// service's current track in this playlist.
			PlaylistAdapter.addCacheMenuItems(menu, position, item, audioCacheService, audioService, isServicePlaylistCurrent() && playlist.isCurrentIndex(position));
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id carries the row position and the group id selects the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (position != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
			// Groups 1 to 3 first need the system write-settings permission and then storage; the
			// group id doubles as the permission request code, which requestStoragePermission maps
			// to a ringtone type.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(groupId, position);
					} else {
						requestWriteSettingsPermission(groupId, position);
					}
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(groupId, position);
					} else {
						requestWriteSettingsPermission(groupId, position);
					}
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(groupId, position);
					} else {
						requestWriteSettingsPermission(groupId, position);
					}
				}
				return true;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareText = getShareText(audioItem);
							// getShareText always wraps the text in the listening-to string; this
							// fallback applies when that result is empty.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, appNameIndex));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			// Remembers the item and shows the progress dialog; onPrepareDialog for dialog 3
			// starts the actual fetch.
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						track.type.isLiveStream();
						pendingItem = track;
						showDialog(3);
					}
				}
				return true;
			// Downloads the track and plays it when the download finishes. A PLAY intent for this
			// track is wrapped in a PendingIntent that the cache service fires after the download,
			// together with a second PendingIntent that reloads the saved playlist. Each
			// PendingIntent gets its own request code from RequestCodes.next, so the two stay
			// distinct.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
						final int pendingRequest = RequestCodes.next();
						final Playlist dst = playlist;
						final String title = audioItem.title;
                        final int trackIndex = position;

						final Intent rangeIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
						rangeIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
						rangeIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						if (dst != null) {
							rangeIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", dst.id);
						}
						rangeIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio34190_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							rangeIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
						}
						final Context context = this;
						// Lets the service reload the playlist if it no longer has it
						final Intent loadIntent = Audio34190_PlaylistManager.createLoadIntent(context, "Audio34190_playlist.json");
						final PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
						rangeIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
						final PendingIntent resultIntent = PendingIntent.getService(context, pendingRequest, rangeIntent, PendingIntent.FLAG_IMMUTABLE);
						if (resultIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, resultIntent);
							} else {
								final Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", resultIntent);
								startService(cacheIntent);
							}
							getEventName();
							getString(R.string.Audio34190_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio34190");
						} else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			// Plain download without autoplay, through the bound service or, failing that, a
			// DOWNLOAD intent.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						} else {
							final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			case 13:
				// A download is only cancelled through a bound cache service; there is no intent
				// fallback here.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			case 14:
				playTrack(position);
				getEventName();
				getString(R.string.Audio34190_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio34190");
				return true;
			case 15:
				playTrack(position);
				getEventName();
				getString(R.string.Audio34190_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio34190");
				return true;
			// Pause and stop apply only when the row is the service's current track in this
			// playlist; other rows are ignored.
			case 16:
				if (audioService != null) {
					final boolean match = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (match) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				return true;
			case 17:
				if (audioService != null) {
					final boolean match = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (match) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				return true;
			// Restarts the row from the beginning: the current track seeks to 0, and the stored
			// progress for the row's URI is reset whenever the cache service is bound. The list is
			// redrawn only when something was reset.
			case 18:
				boolean clearFlag = false;
				if (audioService != null) {
					if (playlist != null) {
						final boolean match = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (match) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							clearFlag = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								clearFlag = true;
							}
						}
					}
				}
				if (clearFlag) {
					final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				return true;
			// Deletes the row's cached file through the bound service or, failing that, a DELETE
			// intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null)) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
		}

		// Unknown groups and items with id -1 go to the base class.
		return super.onContextItemSelected(item);
	}

	/**
	 * Remember which ringtone action and row to finish after an asynchronous permission prompt; -1
	 * means none is pending. They are not kept in the saved instance state.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * If storage permission is missing, asks for it, first explaining why when the system suggests
	 * a rationale; a refusal clears the pending action. If the permission is already granted, the
	 * ringtone is set at once.
	 */
	private void requestStoragePermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio34190.this, new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE
									}, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 become ringtone, notification and alarm sound.
			switch (requestCode) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons; it tells them apart by whichButton.
	 */
	private void showPermissionDialog(final String message,
							final DialogInterface.OnClickListener listener,
							final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Only request codes 1 to 3 come from this activity; a grant sets the sound for the remembered
	 * row, and the pending action is cleared whether or not it was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	 * Sends the user to the system screen that lets this package write settings; the answer comes
	 * back through onActivityResult with the same request code used there.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
								startActivityForResult(intent, 0x32);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
	}

	/**
	 * Before Android 6.0 there is no runtime write-settings permission, so this is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Callback from the metadata tasks. It posts the dialog update to the UI thread through the
	 * handler and clears the pending task and item. For example, a track titled Track A whose
	 * stream reports the song Song B gets the title Track A, a blank line, then Song B.
	 */
	void onTrackInfoLoaded(final AudioItem item, final ShoutcastMetadata result) {
		pendingTask = null;
		pendingItem = null;
        if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// The comparison is by reference with ShoutcastMetadata.empty(); a non-zero
					// status reads as online.
					if (result != null && result != ShoutcastMetadata.empty()) {
						final String lineFeed = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineFeed
									+ lineFeed
									+ result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString((result.status != 0)
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineFeed
								+ getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners)
								+ lineFeed
								+ getString(R.string.metadata_peak_listeners,
								result.peakListeners)
								+ lineFeed
								+ getString(R.string.metadata_max_listeners,
								result.maxListeners)
								+ lineFeed
								+ getString(R.string.metadata_bitrate, result.bitrate);

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label depends on whether the track's URL matches lastBadHtml.
					if (isNotBadHtml(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * A null URL counts as bad.
	 */
	private boolean isNotBadHtml(final String url) {
		return ((url != null) && !url.equals(lastBadHtml));
	}

	/**
	 * Dialog 2 is the track-info dialog and dialog 3 the progress dialog shown while fetching.
	 * Managed dialogs are created once and reused, so onPrepareDialog fills in the content each
	 * time; removeDialog(3) makes the next showDialog(3) build a new progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2: {
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = (Dialog) new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Both closing paths clear the flag, so the dialog is not brought
								// back after the next recreation.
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

			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch so it cannot open the info dialog afterwards.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * For dialog 2, every section except the title is hidden when its text is empty. For dialog 3,
	 * the metadata fetch for pendingItem starts here.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows the no-title text rather than hiding the row.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out its new text;
						// scrolling earlier would be limited by the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams fetch stream metadata unless their URL matches lastBadHtml, in
				// which case the dialog opens at once with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNotBadHtml(item.uri)) {
						pendingItem = item;
						final TrackInfoLoader.ResultListener trackInfoCallback = new Audio34190TrackDownloadListener(this, item);
						final MetadataFetchTask trackInfoLoader = new MetadataFetchTask(trackInfoCallback);
						pendingTask = trackInfoLoader;
						trackInfoLoader.execute(new String[] {item.uri});
					} else {
						onTrackInfoLoaded(item, ShoutcastMetadata.empty());
					}
				} else {
					pendingItem = item;

					final MetadataCallback assetCallback = new Audio34190TrackInfoCallback(this, item);
					// Asset tracks are opened from the app's assets, with the playlist folder
					// prefixed when one is set; an IOException clears the pending state and posts
					// the error task instead of a fetch.
					if (item.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(assetCallback);
						pendingTask = assetInfoTask;
						try {
							String filename = item.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								filename = playlist.folder + "/" + filename;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio34190TrackInfoErrorTask(this, item));
							}
						}
					} else {
						// Any other non-live track fetches its information from its URI.
						final RemoteInfoTask htmlFetchTask = new RemoteInfoTask(assetCallback);
						pendingTask = htmlFetchTask;
						htmlFetchTask.execute(new String[] {item.uri});
					}
				}
			} else {
				// With no pending item, the failure task is posted and the failure is recorded in
				// analytics.
				if (handler != null) {
					handler.post(new Audio34190TrackInfoFailedTask(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * After the user returns from the write-settings screen, the remembered ringtone action
	 * continues to the storage-permission step if writing is now allowed; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 0x32:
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

	/**
	 * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tManager == null) {
			return true;
		}

		if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Sets the row's track as a ringtone, notification or alarm sound through SetRingtoneService.
	 * The request needs mounted external storage, a valid row and a track that is not a live
	 * stream, and a ringtone also needs telephony; each failure shows its own toast.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType) {
		boolean isMounted = false;
		final String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			isMounted = true;
		}
		if (isMounted) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
                        final String name = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(
							"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra(
							"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra(
							"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
            final String name = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds a share line from the title, falling back to the URI when there is no title. Artist,
	 * album and year follow in parentheses, joined by commas; for example, title T with artist A
	 * and year 1999 gives T (A, 1999). A remote item adds its URI. The result is always wrapped in
	 * the listening-to string, even when empty.
	 */
	private String getShareText(final AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			nowPlaying = item.title;
			String nowPlayingText;
			if (nowPlaying == null || nowPlaying.length() == 0) {
				nowPlaying = item.uri;
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlayingText = "";
				} else {
					nowPlayingText = item.uri;
				}
				nowPlaying = nowPlayingText;
			} else {
				final String artist = item.artist;
				boolean hasArtist = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				final String album = item.album;
				boolean hasAlbum = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				final String year = item.year;
				boolean hasYear = false;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = nowPlaying + " (";
					if (hasArtist) {
						nowPlaying = nowPlaying + artist;
						if (hasAlbum) {
							nowPlaying = nowPlaying + ", "
									+ album;
						}
						if (hasYear) {
							nowPlaying = nowPlaying + ", "
									+ year;
						}
					} else if (hasAlbum) {
						nowPlaying = nowPlaying + album;
						if (hasYear) {
							nowPlaying = nowPlaying + ", "
									+ year;
						}
					} else if (hasYear) {
						nowPlaying = nowPlaying + year;
					}
					nowPlaying = nowPlaying + ")";
				}
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist. Previous and next ask the
	 * service to move when it plays this playlist; otherwise they only move this playlist's index
	 * and redraw the rows without playing. The shuffle button toggles, and the repeat button
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;

						final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

	                    startService(serviceIntent);

						getEventName();
						getString(R.string.Audio34190_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio34190");
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.prev: {
					if (isServicePlaylistCurrent()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
						break;
					}
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					if (isServicePlaylistCurrent()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
						break;
					}

					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle: {
					final ShuffleMode mode = getShuffleMode();
					if (mode == ShuffleMode.SEQUENTIAL) {
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					final RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view if the menu is already built; otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred request, so a spinner asked for earlier does not appear when the
	 * menu is built.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up on every call. It is enabled only while the service plays this
	 * playlist; its maximum is then the track duration and its progress the current position, and
	 * the once-a-second progress updater starts while playing. In any other case the controls
	 * reset to no track and zero time.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isServicePlaylistCurrent()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is overwritten only when the title view is not yet cached or no
					// real title is shown, so a status or error message already displayed stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setStatusText(audioService.getNowPlayingText());
					}

					int playbackPosition = audioService.getCurrentPosition();
					if (playbackPosition != -1) {
						seekBar.setProgress(playbackPosition);
						setCurrentTime(TimeFormatter.format(playbackPosition));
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

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist;
						// otherwise the time label moves without affecting playback.
						if (fromUser && audioService != null) {
							if (isServicePlaylistCurrent()) {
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
				setStatusText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The manager compares the saved file's age with the given maximum and answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long refreshTimeMillis) {
		final Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34190.PlaylistManager.action.LOAD", null, this, Audio34190_PlaylistManager.class);
		serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34190_playlist.json");
		serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshTimeMillis);
		startService(serviceIntent);
	}

	/**
	 * The playlist goes to the manager through its static field before the SAVE request starts, so
	 * the manager saves this instance.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34190.PlaylistManager.action.SAVE", null, this, Audio34190_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34190_playlist.json");
		Audio34190_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	// Hands the new playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// Only show as playing when the service plays this playlist
		boolean reallyPlaying = false;
		// When this is true the play button hides and the pause button shows; otherwise the
		// reverse.
		if (isPlaying && isServicePlaylistCurrent()) {
			reallyPlaying = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (reallyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (reallyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the drawable already set and only switches to the active colour; other modes
	 * reset the drawable and use the inactive colour.
	 */
	private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
	 * colour; OFF uses the plain icon in the inactive colour.
	 */
	private void updateRepeatIndicator(final RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
	 */
	private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
        	if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
			if (toast != null) {
                toast.setText(message);
                toast.show();
			}
        }
	}

	/**
	 * The view is looked up once and cached.
	 */
	private void setTotalTime(final String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	private void setCurrentTime(final String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * The text is recorded even when the view is missing, so it is still saved in the instance
	 * state.
	 */
	private void setStatusText(final String nowPlayingText) {
		statusText = nowPlayingText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(nowPlayingText);
		}
	}

	/**
	 * Ends with the label visible, so blinking cannot leave it hidden halfway; if the label was
	 * never looked up, the blinker is left running.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
