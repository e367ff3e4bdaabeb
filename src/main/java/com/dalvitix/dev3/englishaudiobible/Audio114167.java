/*
 * Shows one audio playlist as a scrollable list with play, pause, previous, next, shuffle, repeat
 * and seek controls, driving playback through a bound audio service and per-track downloads
 * through a bound cache service. The playlist is either built at once from resource arrays or,
 * when expandable, requested from a playlist manager service. That service's loaded or expanded
 * result comes back as a local broadcast and replaces the field, after which syncServicePlaylist,
 * updateAdapter and updateServiceState bring the service, the list and the controls into line.
 * Playback state and position reach the UI through local broadcasts registered in onStart and
 * removed in onStop, plus a one-second progress loop while playing. A background task reconciles
 * each track's cache record with the files on storage and with the service's current track.
 * Shuffle and repeat choices and the list scroll position persist in shared preferences.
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

public class Audio114167 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
	private static boolean sInitialized = true;

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Without a bound cache service the scan is skipped; the cache connection's
        // onServiceConnected calls this method again once binding completes, so the scan still
        // runs then.
        if (audioCacheService != null) {
            // cancel(true) only flags the running task, which checks isCancelled between items, so
            // the old scan stops at its next item and its onPostExecute will not redraw the list.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The owner must be set before execute, because doInBackground and onPostExecute read
            // every piece of state through this reference.
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

	/**
	 * Raw AsyncTask whose background pass walks each playlist item and makes the cache service's
	 * per-URL record agree with the files on storage and, when the audio service is bound, with
	 * what it is playing; it returns Boolean true when any record was changed, so the list is
	 * redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio114167 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true whenever a cache record is written, so an unchanged cache leads to no
			// redraw.
			boolean result = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Get the cache preference settings
				boolean saveFileToSdcard = CacheSettings.isCacheEnabled();
				boolean downloadQueuedAudio = CacheSettings.isAutoDownloadEnabled();

				// With the audio service bound, the pass also starts queued downloads and writes
				// playing states; the else branch only does the file checks.
				if (owner.audioService != null) {
					// When the service plays another list, an empty item is used as the comparison
					// target; isPlayingThisList being false already keeps the state checks below
					// from treating any item as the playing one.
					boolean isPlayingThisList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem playingItem = (isPlayingThisList ? owner.audioService.getCurrentItem() : AudioItem.empty());
					int numItems = owner.playlist.size();
					for (int i = 0; i < numItems; i++) {
						// Checked before each item, so onStop or a newer scan ends the loop early;
						// records changed for earlier items stay changed.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String itemUrl = audioItem.uri;
							boolean isPlayingItem = audioItem.isSameAs(playingItem);
							// Items with no cache entry skip the file and queue checks, but the
							// playing-state update after this block still runs for them.
							if (owner.audioCacheService.hasEntry(itemUrl)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);
								// A record marked cached whose file is missing is cleared; for
								// example cached=true, saving on, fileName "a.mp3" with no such
								// file gives setInCache(url, false) and result true. An empty
								// fileName counts as missing.
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (saveFileToSdcard) {
										if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fileName = owner.audioCacheService.getPath(cacheItem.fileName);
											File file = new File(fileName);
											fileExists = file.exists();
										}
									}
									if (!fileExists) {
										owner.audioCacheService.setInCache(itemUrl, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (saveFileToSdcard) {
										if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fileName = owner.audioCacheService.getPath(cacheItem.fileName);
											File file = new File(fileName);
											fileExists = file.exists();
										}
									}
									if (fileExists) {
										owner.audioCacheService.setInCache(itemUrl, true);
									} else {
										owner.audioCacheService.setState(itemUrl, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								// Start queued downloads
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items download only when auto-download is enabled, and
								// only remote items that are not live streams.
								if (downloadQueuedAudio && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										owner.audioCacheService.download(audioItem.uri, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// Make sure we're still playing it
									if (!isPlayingThisList || !isPlayingItem) {
										owner.audioCacheService.setState(itemUrl, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							// The current item's record is then written from the live service:
							// STREAMING or PLAYING while playing, PAUSED while paused; a stopped
							// service writes nothing here.
							if (isPlayingThisList && isPlayingItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setState(itemUrl, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setState(itemUrl, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setState(itemUrl, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Not playing, check current playlist cache info
					int numItems = owner.playlist.size();
					for (int i = 0; i < numItems; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String itemUrl = audioItem.uri;
							if (owner.audioCacheService.hasEntry(itemUrl)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (saveFileToSdcard) {
										if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fileName = owner.audioCacheService.getPath(cacheItem.fileName);
											File file = new File(fileName);
											fileExists = file.exists();
										}
									}
									if (!fileExists) {
										owner.audioCacheService.setInCache(itemUrl, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (saveFileToSdcard) {
										if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fileName = owner.audioCacheService.getPath(cacheItem.fileName);
											File file = new File(fileName);
											fileExists = file.exists();
										}
									}
									if (fileExists) {
										owner.audioCacheService.setInCache(itemUrl, true);
									} else {
										owner.audioCacheService.setState(itemUrl, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			// Boxed because the raw AsyncTask works in Object; onPostExecute casts it back to
			// Boolean.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread after the pass; a cancelled or no-change pass leaves the list
		 * alone. notifyDataSetChanged redraws every row because the pass does not record which
		 * indexes changed.
		 */
		@Override
		protected final void onPostExecute(Object result2) {
			Boolean boolResult = (Boolean) result2;
			if (!isCancelled() && boolResult) {
				if (owner.recyclerView != null) {
					android.support.v7.widget.RecyclerView.Adapter current = owner.recyclerView.getAdapter();
					if (current != null) {
						current.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Receives the audio service's local broadcasts. Every action is ignored unless the service is
	 * playing this activity's list, so playback of another list never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
				// for a missing or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// Preparing shows the pause button and zeroes progress; the seek bar's max and the
				// total time are filled in by updateServiceState when Playing arrives.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);

					// Stop blinking
					stopBlinking();

					// Clear the seek bar progress. We'll set the max in
					// updateServiceState
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					// Clear the current time text. We'll set the total time in
					// updateServiceState
					setCurrentTime("0:00");

					break;
				case Stopped:
					// The seek bar reference is cleared in onStop, so it is looked up again before
					// use.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked only when it is not already the no-track text, so that
					// message is kept after a stop.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Paused starts the blink timer, which alternates the current-time view between
				// visible and invisible until stopBlinking.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Playing:
					// updateServiceState sets the seek bar max, the times and the title, and
					// schedules the progress loop.
					updateServiceState();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				default:
					break;
				}
				// After any state change the rows are redrawn so the highlighting of the current
				// track follows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar max, which
					// updateServiceState takes from the service's duration.
					int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track string; a non-empty text is blanked
				// when the service is stopped and the title is not already the no-track string.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// Clear the text if the service is stopped
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				// An error message takes the title slot until the next title update; a missing
				// message changes nothing.
				String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playlist manager's results: a loaded list, no loaded list, an expanded list, or
	 * an error. The loaded and expanded branches replace the playlist field and resync the service
	 * and the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio114167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If we have an existing audio service, check if we're playing
				// this playlist
				boolean playingThisList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Store the saved playlist settings before overwriting the data
				// with a newly loaded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Retrieve the newly loaded playlist from the playlist manager
				Playlist loadedPlaylist = Audio114167_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Set the audio service playlist, preserving any currently
					// playing audio item
					syncServicePlaylist(playlist);

					// The adapter probably contains invalid data so we need to
					// update it then update the service state
					updateAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// Only a loaded list is saved again here; an expanded list is not, because the
					// expansion request itself asks the manager to save after expanding.
					savePlaylist();

					// If we're playing this playlist, force the playlist
					// contents to be identical
					if (playingThisList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Update the service state to reflect the current playback
					// state from the audio service
					updateServiceState();

					// If paused, start blinking the current time
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio114167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No loaded list was available, so an expansion from the resource arrays is
				// requested; its result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio114167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// If we have an existing audio service, check if we're playing
				// this playlist
				boolean playingThisList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Store the saved playlist settings before overwriting the data
				// with a newly loaded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Retrieve the newly loaded playlist from the playlist manager
				Playlist loadedPlaylist = Audio114167_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Set the audio service playlist, preserving any currently
					// playing audio item
					syncServicePlaylist(playlist);

					// The adapter probably contains invalid data so we need to
					// update it then update the service state
					updateAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// If we're playing this playlist, force the playlist
					// contents to be identical
					if (playingThisList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh spinner stops whether or not the manager returned a list.
				stopRefreshAnimation();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio114167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio114167.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only an expansion
					// failure stops the refresh spinner; load and save failures change nothing
					// here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered while started so the ringtone service's results are received; both results are
	 * currently left without any UI change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No action required
			} else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
				// No action required
			}
		}
	}

	/**
	 * These group ids also serve as permission request codes in checkWritePermissionThenSet and
	 * onRequestPermissionsResult, so they must stay distinct from each other; the other group
	 * numbers handled in onContextItemSelected are not declared here.
	 */
	private static final int CONTEXT_GROUP_ID_RINGTONE = 1;
	private static final int CONTEXT_GROUP_ID_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ID_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_ID_SHARE = 4;
	private static final int CONTEXT_GROUP_ID_TRACK_INFO = 6;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_METADATA = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone, notification or alarm request.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	private static AndromoActivity.ActivityHelper mIconHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Last text passed to setTrackTitle; it is saved in instance state and compared with the
	 * no-track string to decide whether a title may be overwritten.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBound is set by onServiceConnected; bindRequested is set as soon as bindService is
	 * called, so onStart does not bind twice while a connection is pending. onStop unbinds when
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheServiceBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has
			// been established, giving us the service object we can use
			// to interact with the service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The shared cache file is selected and this activity's own cache file merged before
			// the scan starts, so the scan reads entries from both.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadForMerge("Audio114167_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has
			// been established, giving us the service object we can use
			// to interact with the service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The controls are synced first, before any playlist handover below.
			updateServiceState();

			// If paused, start blinking the current time
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Give the audio service a playlist if it doesn't already have one
			if (playlist != null && audioService != null) {
				// Make sure the audio service playlist matches the list in our
				// UI vs. the one it has been storing
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty copy of this same list, the UI adopts
				// the service's object so its current index and status show; when it holds a
				// different list, that list keeps playing untouched. Only an empty or missing
				// service list is replaced by ours.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSameAs(audioServicePlaylist)) {
						// Set the playlist used in the UI to match the one in
						// the service, to retain status
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						// Update the adapter so it contains the playing
						// playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A pending track plays only if the service is stopped, or paused on another list,
				// so playback already under way is not interrupted; the request is cleared in
				// every case so it fires once.
				if (pendingAutoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					// No track was specified. Play the list from the start
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Make sure the indicators reflect the correct state
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Each tick flips timerVisible after using it, so the view alternates: with timerVisible false
	 * the first tick hides the view, the next shows it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timerVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timerVisible = !timerVisible;
			}
		}
	});
	private boolean timerVisible = false;
	private final Handler mainHandler = new Handler();

	/**
	 * Set when the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu starts it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the refresh item stays in the options menu; it is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	private int lastRotation = -1;
	private boolean pendingAutoPlay;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1 for none; it is consumed
	 * once by the service connection or updateAdapter, whichever finds both a playlist and a bound
	 * service.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * The track info dialog's content and scroll offset; saved in onSaveInstanceState and read
	 * back in onCreate so the dialog can be shown again after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Running metadata fetch, kept so cancelling the progress dialog or onDestroy can stop it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Track whose info is being fetched; saved in instance state, and a non-null value after
	 * recreation marks the info as still pending.
	 */
	AudioItem pendingAudioItem;

	/**
	 * URL whose info page was found invalid; isNewInfoUrl compares against it to skip refetching,
	 * and it is kept across recreation under the LastBad7Html key.
	 */
	volatile String lastInvalidInfoUrl;

	private boolean retainingInstance;
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	private Playlist playlist;
	private TrackInfoLoader playlistLoader;

	int selectedIndex = -1;

	/**
	 * Which context menu actions are offered; ringtone, notification and alarm also gate the
	 * matching branches in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;
	private int controlsBackgroundColor;

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True only when the service is bound, a playlist exists and the service's list is the same
	 * list by isSameAs; it gates the transport controls, seeking and the play/pause buttons.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Each item's id is the track position, so onContextItemSelected can look the track up again;
	 * the group id picks the action. An invalid position or missing playlist produces an empty
	 * menu. The ringtone item also needs a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem selectedItem = playlist.getItem(position);
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			menu.add(CONTEXT_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && isTelephonyAvailable()) {
			menu.add(CONTEXT_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(CONTEXT_GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(CONTEXT_GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		// The cache-related items depend on the track's cache record and on whether it is the
		// current track of the list being played.
		PlaylistAdapter.addCacheMenuItems(menu, position, selectedItem, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(position));
		if (shareAllowed) {
			menu.add(CONTEXT_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * With -1 the icon color comes from the toolbar theme's text color; otherwise the given color
	 * is used. The secondary color is the theme's inactive variant of the primary, used for
	 * shuffle and repeat when off. With -1 and no toolbar theme, the primary color keeps its
	 * previous value.
	 */
	private void applyThemeColors(int pagerId) {
		if (pagerId == -1) {
			// No color given, use the toolbar theme color
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryIconColor = pagerId;
		}
		secondaryIconColor = primaryIconColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryIconColor);
		}
		ImageView btnPlay = (ImageView) findViewById(R.id.play);
		if (btnPlay != null) {
			btnPlay.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView btnPause = (ImageView) findViewById(R.id.pause);
		if (btnPause != null) {
			btnPause.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView now_playing = (TextView) findViewById(R.id.track_title);
		if (now_playing != null) {
			now_playing.setTextColor(primaryIconColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryIconColor);
		}
		ImageView iconPrev = (ImageView) findViewById(R.id.prev);
		if (iconPrev != null) {
			iconPrev.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView iconNext = (ImageView) findViewById(R.id.next);
		if (iconNext != null) {
			iconNext.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView iconIndicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iconIndicatorShuffle != null) {
			iconIndicatorShuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView iconIndicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (iconIndicatorRepeat != null) {
			iconIndicatorRepeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryIconColor);
		}
	}

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private static final String EXTRA_LIST_INDEX = "listIndex";
	private ImageButton playButton;
	private ImageButton pauseButton;

	private int primaryIconColor = -536870913;

	private int secondaryIconColor = -536870913;

	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast statusToast = null;

	/**
	 * The request is stored first so the asynchronous paths (rationale dialog, system permission
	 * prompt, write-settings return) can resume it. The requestCode is also the permission request
	 * code, which onRequestPermissionsResult switches on.
	 */
	private void checkWritePermissionThenSet(int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = position;
		int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionResult != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't
				// block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request
				// the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							// The stored request code is used because this listener runs after the
							// dialog returns, when it still holds the value set above.
							ActivityCompat.requestPermissions(Audio114167.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							return;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

			}
		} else {
			// Permission has already been granted, so do the thing
			switch (requestCode) {
			case CONTEXT_GROUP_ID_RINGTONE:
				setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_GROUP_ID_NOTIFICATION_SOUND:
				setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_GROUP_ID_ALARM_SOUND:
				setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// Clear the pending notification type and position info
			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * the dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Leads the user to the system write-settings screen; on return onActivityResult checks the
	 * grant and continues into the storage permission check.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.example.dev3.englishaudiobible"));
					startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
					return;
				}
				default:
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		});
	}

	/**
	 * Before API level 23 there is no runtime write-settings grant, so writing is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Called with the fetched metadata; the dialog work is posted to the handler, which belongs to
	 * the thread that created the activity, so it runs there. The fetch references are cleared
	 * first so a later cancel does not act on a finished task.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		metadataTask = null;
		pendingAudioItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_METADATA);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label records whether the item's URL was already known to have
					// an invalid info page.
					if (isNewInfoUrl(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * With metadata, the song title goes two line breaks after the track title, e.g. "Track A" and
	 * "Song B" give "Track A", a blank line, then "Song B"; the stream stats become five lines.
	 * Artist, album and year are always emptied, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		// Compared by identity with the shared empty instance, which counts as no metadata.
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * A null URL is never new; any other URL is new unless it equals the one last found invalid.
	 */
	private boolean isNewInfoUrl(String url) {
		return url != null && !url.equals(lastInvalidInfoUrl);
	}

	@Override
	protected final boolean isRootActivity() {
		return false;
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public final void onTrackClicked(int i) {
		// Negative positions, such as a click on a row with no adapter position, are ignored.
		if (i < 0) {
			return;
		}
		playTrack(i);
		getEventName();
		getString(R.string.Audio114167_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio114167");
	}

	/**
	 * The index is set on our list first, so the service receives the list already pointing at the
	 * track. The item comes from the adapter; with no item or no bound service only the index
	 * changes. The play intent starts the service, and a bind follows if not yet bound.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter current = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (current != null) {
			item = current.getItem(position);
		}
		if (item != null && audioService != null) {
			// Make sure the play tracks are correct
			audioService.setPlaylist(this.playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
			startService(intent);
			// Cleared so the next setTrackTitle looks the title view up again.
			trackTitleView = null;

			// Bind to the audio service if not bound yet
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateServiceState();
			}
		}
	}

	/**
	 * Named preferences holding the shuffle and repeat modes, separate from the activity's own
	 * preferences used for the list position.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The mode is applied to the service, our list, the indicator and preferences; commit writes
	 * synchronously, so the next getRepeatMode sees the new value.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		// Store the repeat mode
		SharedPreferences settings = getAudioPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * Shuffling our list reorders it here; the service's list is reshuffled only when hasSameOrder
	 * reports a different order from ours, so a service holding our same object is not shuffled a
	 * second time.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Check if the main audio service playlist has the same tracks as the
		// current playlist
		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean hasDifferentTracks = (playlist != null) ? (!audioServicePlaylist.hasSameOrder(playlist)) : true;
				if (hasDifferentTracks) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Store the shuffle mode
		SharedPreferences settings = getAudioPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * Preferences win, defaulting to OFF; valueOf throws if the stored name is not a RepeatMode
	 * constant. Since valueOf never returns null, the fallbacks below are reached only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences settings = getAudioPrefs();
		Playlist.RepeatMode repeatMode;
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences settings = getAudioPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateTrackContextMenu; -1 marks an item not
		// built there.
		int contentItem = item.getItemId();
		if (contentItem == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// Shares a plain-text line built from the track's title, artist, album, year and URI.
		case CONTEXT_GROUP_ID_SHARE:
			if (shareAllowed) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(contentItem);
					if (audioItem != null) {
						String shareText = buildShareText(audioItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
			break;
		case CONTEXT_GROUP_ID_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(contentItem);
				if (audioItem != null) {
					// The item is stored for onPrepareDialog, which starts the fetch when the
					// progress dialog appears.
					audioItem.type.isLiveStream();
					pendingAudioItem = audioItem;
					showDialog(DIALOG_GETTING_METADATA);
				}
			}
			break;
		// Builds a PendingIntent that plays this track in the service and another that reloads the
		// saved playlist, then hands them to the cache service to run after the download. Each
		// gets its own RequestCodes.next value, so the two PendingIntents do not replace each
		// other.
		case 11:
			// Download the track and play it once the download is done
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(contentItem);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist playlist = this.playlist;
					String title = audioItem.title;
					Intent startIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
					startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", contentItem);
					startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
					}
					startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio114167_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
					}
					Intent loadIntent = Audio114167_PlaylistManager.createLoadIntent(this, "Audio114167_playlist.json");
					startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, startIntent, PendingIntent.FLAG_IMMUTABLE);
					if (playPendingIntent != null) {
						// When bound, the cache service is called directly; otherwise a DOWNLOAD
						// intent starts it, so the action works even before binding completes.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						} else {
							// Let the cache service download and play the item
							Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getString(R.string.Audio114167_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio114167");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Download the track without playing it
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(contentItem);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false);
					} else {
						Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		case 13:
			// Cancel the download of the track
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(contentItem);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Groups 14 and 15 both play the selected track.
		case 14:
			playTrack(contentItem);
			getEventName();
			getString(R.string.Audio114167_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio114167");
			break;
		case 15:
			playTrack(contentItem);
			getEventName();
			getString(R.string.Audio114167_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio114167");
			break;
		// Two steps of permission: the write-settings grant first (API level 23 and up), then the
		// storage permission in checkWritePermissionThenSet.
		case CONTEXT_GROUP_ID_RINGTONE:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					checkWritePermissionThenSet(CONTEXT_GROUP_ID_RINGTONE, contentItem);
				} else {
					requestWriteSettingsPermission(CONTEXT_GROUP_ID_RINGTONE, contentItem);
				}
			}
			break;
		case CONTEXT_GROUP_ID_NOTIFICATION_SOUND:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					checkWritePermissionThenSet(CONTEXT_GROUP_ID_NOTIFICATION_SOUND, contentItem);
				} else {
					requestWriteSettingsPermission(CONTEXT_GROUP_ID_NOTIFICATION_SOUND, contentItem);
				}
			}
			break;
		case CONTEXT_GROUP_ID_ALARM_SOUND:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					checkWritePermissionThenSet(CONTEXT_GROUP_ID_ALARM_SOUND, contentItem);
				} else {
					requestWriteSettingsPermission(CONTEXT_GROUP_ID_ALARM_SOUND, contentItem);
				}
			}
			break;
		case 16:
			// Pause the track if it is the current one
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contentItem)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			// Stop the track if it is the current one
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contentItem)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			// Move the track back to its start
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contentItem);
				if (isCurrentTrack) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(contentItem), 0);
					}
					refresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(contentItem), 0);
					refresh = true;
				}

				// Rows are redrawn only when some progress was actually reset.
				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Delete the downloaded file of the track
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(contentItem);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every handled group returns true, including those that did nothing because a check
		// failed.
		return true;
	}

	/**
	 * The share item is kept as an always-shown action when sharing is allowed; the refresh item
	 * is kept only when needRefreshAction is set, and a spinner requested earlier starts now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Load the activity options menu from XML
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuAllowed) {
			// Set the share menu item to always display
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the share menu item
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Shuffle choices leave handled false, so the superclass also receives them; repeat choices
	 * apply only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		int itemId = mi.getItemId();
		boolean handled = false;
		switch (itemId) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// Refresh the current list
			saveListState();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio114167_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio114167");
			Analytics.trackEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			handled = false;
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			handled = false;
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		// Prefers the service's now-playing text, e.g. "listening to" with the title, followed by
		// a space and the URI when the track is remote; without a service track it uses our list's
		// current item.
		case R.id.share: {
			// Shares the currently playing track
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				// The audio service has a current track. Include its title
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}

				// Include the currently playing track URL if shareable
				AudioItem currentAudioItem = audioService.getCurrentItem();
				if (currentAudioItem != null && currentAudioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentAudioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildShareText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		default:
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(mi);
		}
		return handled;
	}

	/**
	 * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Adjust the shuffle mode menu item
		MenuItem repeatItem2 = menu.findItem(R.id.shuffle_mode);
		if (repeatItem2 != null) {
			SubMenu shuffleMenu = repeatItem2.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem item = shuffleMenu.findItem((getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Adjust the repeat mode menu item
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int itemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = repeatMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The track position comes from pendingPermissionItem, stored before the prompt. An empty
	 * grantResults means the prompt was cancelled, so nothing is set; the pending data is reset
	 * for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case CONTEXT_GROUP_ID_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case CONTEXT_GROUP_ID_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case CONTEXT_GROUP_ID_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Reset the permission request data
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * The keys written here are read back in onCreate. The info dialog's scroll offset is taken
	 * from its view now, since that view is not kept across recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}

		// Remember the last bad info page URL
		outState.putString("LastBad7Html", lastInvalidInfoUrl);

		// Save the info being shown
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save any pending loading info
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
			boolean canWrite = canWriteSettings();

			// Continue setting the ringtone, notification or alarm if the
			// permission request was sent from those actions
			if (canWrite) {
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
					checkWritePermissionThenSet(pendingPermissionRequest, pendingPermissionItem);
				}
			} else {
				// Reset the permission request info
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Managed dialogs; the info view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(int i) {
		switch (i) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			Dialog d = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			return d;
		}
		case DIALOG_GETTING_METADATA: {
			ProgressDialog d = new ProgressDialog(this);
			d.setMessage(getString(R.string.getting_track_info));
			d.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and forgets the pending item, so no
			// info dialog follows.
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel the update task
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingAudioItem = null;
						removeDialog(DIALOG_GETTING_METADATA);
					}
				}
			});
			return d;
		}
		default:
			break;
		}
		return super.onCreateDialog(i);
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog each section is shown only
	 * when its text is non-empty; for the progress dialog it starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Restore the scroll position once the layout
							// has been updated
							ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								final ScrollView scrollView = sv;
								sv.post(new Runnable() {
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
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		// Three fetch paths: a live stream reads stream metadata unless its URL is known invalid,
		// an asset is read through a file descriptor, and any other item is read remotely. A null
		// item posts the failure task.
		case DIALOG_GETTING_METADATA: {
			final AudioItem item = pendingAudioItem;
			if (item != null) {
				// Get track info
				if (item.type.isLiveStream()) {
					// Only fetch the stream info page if it is not known to be invalid
					if (isNewInfoUrl(item.uri)) {
						pendingAudioItem = item;
						TrackInfoLoader.ResultListener remoteInfo = new Audio114167TrackDownloadListener(this, item);
						MetadataFetchTask trackInfoTask = new MetadataFetchTask(remoteInfo);
						metadataTask = trackInfoTask;
						trackInfoTask.execute(new String[]{item.uri});
					} else {
						// We already know the URL is invalid. Just show the
						// unknown page.
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else {
					pendingAudioItem = item;

					MetadataCallback assetInfo = new Audio114167TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask trackInfoTask = new AssetInfoTask(assetInfo);
						metadataTask = trackInfoTask;
						try {
							String filename = item.uri;

							// Get the folder name if specified
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty folder is prefixed with a slash, e.g. folder "books" and
							// uri "a.mp3" open "books/a.mp3".
							if (folder != null && !"".equals(folder)) {
								folder += "/";

								// Prepend the folder if found
								filename = folder + filename;
							}

							// Open the asset and read its info in the background
							trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							// When the asset cannot be opened, the pending state is cleared and
							// the error task is posted instead of a result.
							e.printStackTrace();
							metadataTask = null;
							pendingAudioItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio114167TrackInfoErrorTask(this, item));
							}
						}
					} else {
						RemoteInfoTask trackInfoTask = new RemoteInfoTask(assetInfo);
						metadataTask = trackInfoTask;
						trackInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				if (mainHandler != null) {
					mainHandler.post(new Audio114167TrackInfoFailedTask(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * localBroadcastManager must already exist, as set in onCreate. The audio service is bound
	 * once until onStop; the cache service is started and bound on every start. Receivers are
	 * registered once per start and removed in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// If we have a main audio service, bind and update the state
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			// Register to receive intents
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			// Register to receive intents
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Register to receive intents
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio114167.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114167.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114167.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Make sure the interface is up to date to reflect the current service
		// state
		updateServiceState();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio114167_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The playlist is saved unless the manager is already saving or expanding. The cache scan is
	 * cancelled, the services unbound, receivers removed, and the view references cleared so they
	 * are looked up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if it can be expanded
		if (playlistExpandable) {
			if (!Audio114167_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Stop any pending background tasks
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Unregister all receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear any references to service-connected views
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels any metadata fetch and stops the blink timer before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity hands over a non-configuration instance; onPause sets it back to
		// false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected final boolean isHelperEnabled() {
		return mIconHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A color of -1 leaves the controls background unchanged; the bar color goes to
	 * applyThemeColors, which treats -1 as use the toolbar theme.
	 */
	@Override
	protected final void applyColors(int pagerIconColor, int barColor) {
		if (pagerIconColor != -1) {
			controlsBackgroundColor = pagerIconColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(barColor);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio114167_activity_title);
	}

	/**
	 * Play hands the service our list and plays its current index, or 0 without a list. Previous
	 * and next go through the service when it plays this list; otherwise they only move our list's
	 * index and redraw. Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Reset the audio service playlist
					audioService.setPlaylist(this.playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getString(R.string.Audio114167_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio114167");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				// Toggle the shuffle mode of the current list
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Toggle the repeat mode of the current list
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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

	/**
	 * The broadcast manager is created first because onStart needs it. Controls and list are set
	 * up, saved state is read back, and the playlist is then either requested from the manager or
	 * built from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the activity title to Audio114167
		setActivityTitle(R.string.Audio114167_activity_title);

		// The controls layout is inflated into the stub; an inflate that returns no view hides the
		// stub.
		ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
		if (playerControls != null) {
			playerControls.setLayoutResource(R.layout.music_controls);
			playerControls.setInflatedId(View.NO_ID);
			View v = playerControls.inflate();
			if (v == null) {
				playerControls.setVisibility(View.GONE);
			}
		}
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
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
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

		// Configure the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// Load the state variables
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// If we're reloading the activity, track that we need to start the
			// indeterminate
			// progress bar spinning if we were loading when the screen went off
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Extract the startup settings
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 means no track was asked for.
			pendingAutoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// When the manager is already loading or expanding, as after a recreation, no new request
		// is sent; the result arrives through the receiver registered in onStart.
		if (!Audio114167_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio114167_track_types, R.array.Audio114167_track_files);
			if (playlistExpandable) {
				// Expandable playlists can always be refreshed
				needRefreshAction = true;
				// The saved list may be up to 86,400,000 ms old normally, and 0 when the track
				// info dialog is showing or pending.
				long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
				requestPlaylistLoad(maxAge);
			} else {
				// Playlist is not expandable
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio114167/playlist_254216_214224_114167";

				// Add tracks to the playlist
				builder = builder.addTracks(this, R.array.Audio114167_track_files, R.array.Audio114167_track_titles, R.array.Audio114167_track_descriptions, R.array.Audio114167_track_types);

				// Set any flags
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();

				// Set the playlist properties
				builder.id = getClass().getName();

				playlist = builder.build();

				// Update the adapter and the service state
				updateAdapter();
			}
		} else {
			// Without saved state the expandable flag is worked out again, and it also decides
			// whether the refresh item is shown.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio114167_track_types, R.array.Audio114167_track_files);
			}
			if (Audio114167_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Inflate the ad layout
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the current device rotation
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation at creation is kept in lastRotation.
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The playlist is handed to the manager before the SAVE intent is sent, so the service saves
	 * this list.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114167.PlaylistManager.action.SAVE", null, this, Audio114167_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114167_playlist.json");

		// Make sure the playlist manager has the playlist to save
		Audio114167_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * One Toast is reused, so rapid toggles replace its text instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, accepting it only up to maxAge
	 * milliseconds old; the result comes back as a broadcast.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114167.PlaylistManager.action.LOAD", null, this, Audio114167_PlaylistManager.class);

		// Tell the playlist service which file to load and how old it may be
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114167_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		// Start the service
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, 0 when none is; updateAdapter reads it back to restore
	 * the scroll. The playback state and current index of our list are stored as well.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					// Store the list position
					editor.putInt(EXTRA_LIST_INDEX, index);

					// Store the playlist info
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Make sure the changes get committed
					editor.commit();
				}
			}
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid position, not a live stream, and
	 * for a ringtone a phone radio; each failure shows its own message. When all pass, the
	 * ringtone service gets the item, the playlist folder and the sound type.
	 */
	private void setTrackAsSound(int adapterPosition, int notificationType) {
		boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (hasExternalStorage) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(adapterPosition)) {
					selectedItem = playlist.getItem(adapterPosition);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(notificationType));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					} else {
						if (!isTelephonyAvailable() && notificationType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", selectedItem);
							setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", notificationType);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(notificationType));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the alarm, notification and ringtone types are named; any other type throws.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * With title "Track A", artist "B", year "2001" and no album, a local item gives "Track A (B,
	 * 2001)"; a remote item adds a space and its URI. Without a title only the URI is used. The
	 * result is always wrapped in the listening_to string.
	 */
	private String buildShareText(AudioItem audioItem) {
		String shareText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				shareText = title;
			} else {
				// Just use the URL instead
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					shareText = audioItem.uri;
				} else {
					shareText = "";
				}
			}
		}
		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}

	/**
	 * Creates the adapter the first time and swaps its list afterwards, then starts the cache
	 * scan, restores the saved scroll position and runs any pending autoplay.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio114167));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
startPlaylistCacheTask();

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt(EXTRA_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Start any pending auto play
			if (playlist != null && audioService != null) {
				// A pending track or start-of-list play happens only if the service is stopped, or
				// paused on another list, so current playback is not interrupted.
				if (pendingAutoPlayTrack >= 0) {
					boolean isAudioServiceRunningList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isAudioServiceRunningList)) {
						playTrack(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
				} else {
					if (!pendingAutoPlay) {
						return;
					}
					boolean isAudioServiceRunningList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isAudioServiceRunningList)) {
						playTrack(0);
					}
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * When the service holds a different list, it is left playing untouched. Otherwise the new
	 * list's current index is set to where the service's current item now sits, e.g. an item at 4
	 * in the old list and 6 in the new gives index 6. Playback state is copied, then the service
	 * gets the new list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Set the current playback index to the
					// matching index in the new list
					int playbackIndex = audioServicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when its item there is the one
					// playing; otherwise the playing item is searched in the new list, by item
					// first and then by URI.
					if (playbackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(playbackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							playbackIndex = newPlaylist.indexOf(currentTrack);
							if (playbackIndex == -1) {
								playbackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							playbackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playbackIndex)) {
						newPlaylist.setCurrentIndex(playbackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}

			// Set the playlist in the audio service
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The view is forced visible because the timer may have stopped during its hidden phase.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When the refresh item does not exist yet, the request is remembered and started from
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Exactly one of the two buttons is visible; playing only counts when this list is the one
	 * playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = (playing && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The seek bar is looked up on every call. When this list is playing, max, position, times and
	 * title come from the service and the progress loop starts if playing; otherwise the controls
	 * reset to the no-track state.
	 */
	private void updateServiceState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is overwritten only when the view has not been found yet, no text
					// has been set, or it shows no-track, so an error message set by a broadcast
					// is not replaced here.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Start the update thread if necessary
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only allow seeking with the seek bar if we are
						// playing the current tab's list
						if (fromUser && audioService != null) {
							// Seek to the specified progress
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				boolean mediaPlayerCanPlay = audioService.isPlaying();
				updatePlayPauseButtons(mediaPlayerCanPlay);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Redraw the UI to reset highlighting
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Every 1000 ms it copies the service's position to the seek bar and reschedules itself only
	 * while playing; it stops once the service is not playing, or when the seek bar reference has
	 * been cleared in onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Update the seek bar
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Start the timer again
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private CacheSyncTask cacheSyncTask;

	/**
	 * Shuffle on tints the icon with the primary color; anything else restores the plain icon with
	 * the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton btnShufflePlaylist = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btnShufflePlaylist != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				btnShufflePlaylist.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				btnShufflePlaylist.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btnShufflePlaylist.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Repeat off uses the plain icon in the secondary color, one track the repeat-one icon in the
	 * primary color, and all tracks the plain icon in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView btnShowPlaylist = (ImageView) findViewById(R.id.indicator_repeat);
		if (btnShowPlaylist != null) {
			switch (repeatMode) {
			case OFF:
				btnShowPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btnShowPlaylist.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				btnShowPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				btnShowPlaylist.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				btnShowPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				btnShowPlaylist.setColorFilter(primaryColor);
				btnShowPlaylist.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				btnShowPlaylist.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btnShowPlaylist.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The view is looked up on first use; with no such view the text is dropped.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so saved state and later
	 * comparisons still see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private boolean isTelephonyAvailable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as available; PHONE_TYPE_NONE, as on a device without
		// a phone radio, does not.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Hands the manager a new playlist with the path, modes and id, plus the resource array ids to
	 * build its entries from, and asks it to save after expanding. The refresh spinner starts here
	 * and stops when PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		// Expand the playlist to include all items
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114167.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio114167_PlaylistManager.class);

		// Make sure the playlist manager has the current playlist settings
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.path = "Audio114167/playlist_254216_214224_114167";

		// Add any configuration values
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();

		builder.id = getClass().getName();

		// Create a new playlist instance and hand it to the playlist manager
		Playlist pl = builder.build();
		Audio114167_PlaylistManager.setCurrentPlaylist(pl);

		// Specify the IDs of the resources used to load the entries
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114167_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114167_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114167_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114167_track_types);

		// Set the playlist file name and save it after expanding
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114167_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the service
		startService(intent);

		startRefreshAnimation();
	}
}
