/*
 * Shows one playlist of audio tracks in a RecyclerView under a bar of playback controls, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService. On
 * creation the playlist is either built at once from resource arrays or, when those tracks are
 * expandable, requested from Audio34183_PlaylistManager, which loads a saved JSON file or expands
 * the tracks and answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist handed to the service. Playback state, position and now-playing text come back from the
 * service as local broadcasts, which AudioServiceReceiver turns into seek bar, time, title and
 * play/pause updates. Shuffle and repeat choices persist in a private SharedPreferences file, and
 * the list's scroll position persists in the activity's own preferences. Bindings and receivers
 * are set up in onStart and released in onStop, so the UI only follows the services while the
 * screen is visible.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.Manifest;
import android.app.AlarmManager;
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
import com.dalvitix.dev3.englishaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev3.englishaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, track-click and track-menu listener, so updateAdapter passes this
 * three times to PlaylistAdapter and row events land in onTrackClicked and
 * onCreateTrackContextMenu below.
 */
public class Audio34183 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
	
	/**
	 * Ids for managed dialogs. DIALOG_DOWNLOADING_METADATA is shown first; its onPrepareDialog
	 * starts the fetch, and showTrackInfo later removes it and shows DIALOG_TRACK_INFO with the
	 * result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_DOWNLOADING_METADATA = 3;

	private static boolean firstRun = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * True when the track arrays need expansion by the playlist manager; this picks the load path
	 * in onCreate and decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Held only while the menu offers a refresh action; startProgress and stopProgress expand and
	 * collapse it as the busy indicator.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item. Saved in the Bundle so a recreated
	 * activity shows the same menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a startProgress call made before the menu existed, so onCreateOptionsMenu can
	 * replay it once refreshMenuItem is available.
	 */
	private boolean progressStartPending;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader pendingLoader;

	/**
	 * Texts of the track info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
	 * they go into the Bundle so an open dialog keeps its content across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description in the info dialog, read from the live view in
	 * onSaveInstanceState and restored by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. It is set before DIALOG_DOWNLOADING_METADATA is shown and
	 * read by onPrepareDialog; it is saved under KEY_GETTING_TRACK_INFO, and onCreate treats its
	 * presence as a fetch in progress.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo drops the reference once a result arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Compared with a track URI by hasNewTrackInfo; a match skips the live stream fetch and shows
	 * only the title. Volatile, so a write from another thread is seen at once by the UI thread.
	 */
	volatile String lastBadPageUrl;

	/**
	 * Label index passed to TrackLabels.getLabel when share text would otherwise be empty.
	 */
	int lastTrackIndex = -1;

	/**
	 * Private file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
	 * getPreferences(MODE_PRIVATE), which savePreferences uses for listIndex, playerState and
	 * currentTrack.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	// Playlist service/BroadcastReceiver
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Registered in onStart and set back to null in onStop, so at most one instance listens at a
	 * time.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Receives the playlist manager's answers. The broadcasts carry only an action and, for
	 * errors, a status name; the playlist itself is read from the manager's static
	 * getLastPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio34183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Worked out before playlist is replaced, so it compares the service's playlist
				// with the old one. It is also true when the service has no playlist yet.
				final boolean audioServiceHasSameController = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The current modes come from preferences and are written onto the loaded
				// playlist, so the user's last choice wins over whatever the saved file held.
				final RepeatMode repeat = getRepeatMode();
				final ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio34183_PlaylistManager.getLastPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Runs before the adapter update so the service keeps its current track in the
					// new object; see syncServicePlaylist for how the index is matched.
					syncServicePlaylist(playlist);

					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the playlist back through the manager so the saved file carries the
					// modes just applied.
					savePlaylist();

					// The service is handed the new object only when it was following this
					// playlist or had none, so a service busy with another screen's playlist is
					// left alone.
					if (audioServiceHasSameController) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					// Start blinking the time if playback is paused
					if (audioService != null && isPlayingPlaylist()) {
						PlaybackState state = audioService.getState();
						if (state == PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}

				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// If not found, try to expand
				expandPlaylist();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {

				// Same swap as PLAYLIST_LOADED but without savePlaylist, because expandPlaylist
				// already asks the manager to save after expanding.
				final boolean audioServiceHasSameController = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final RepeatMode repeat = getRepeatMode();
				final ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio34183_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (audioServiceHasSameController) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Runs even when no playlist came back, so the busy indicator started by
				// expandPlaylist never stays on.
				stopProgress();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
				// No action
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34183.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// PlaylistStatus.valueOf throws IllegalArgumentException for a name it does not
				// know; a missing extra is skipped by the null check.
				String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					// Only a failed expansion needs handling, because only expandPlaylist starts
					// the busy indicator.
					case ERROR_EXPANDING:
						stopProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; its handler
	 * changes no state of the activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;
	
	// Audio service and BroadcastReceiver
	
	private AudioService audioService;
	/**
	 * True from onServiceConnected until disconnect or onStop; playTrack reads it to decide
	 * between binding and a direct controls update.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind twice before the connection
	 * arrives, and onStop unbinds even if it never arrived.
	 */
	private boolean bindRequested = false;
	private ServiceConnection playerConnection = new ServiceConnection() {

		// We need to update the UI here once the service is bound
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service, and the service object is read from
			// it; later code still guards audioService against null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Refreshes the seek bar, times and title from the service before the playlist handoff
			// below.
			updateControls();

			// Start blinking the time if playback is paused
			if (audioService != null && isPlayingPlaylist()) {
				PlaybackState state = audioService.getState();
				if (state == PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					// Get the AudioService's playlist object
					Playlist audioServicePlaylist = audioService.getPlaylist();

					// If the service already holds this same playlist, its object is adopted so
					// both sides share one current index and playback state, and the adapter is
					// pointed at it.
					if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
						// Only take over the service's playlist if it is the same as ours
						if(playlist.isSameAs(audioServicePlaylist)) {
							playlist = audioServicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(audioServicePlaylist);
							}
						}
					} else {
						// Service has no playlist yet, so set it to ours
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}

					// If we should autoplay a track, do so now
					if (autoPlayTrackIndex >= 0) {
						if (audioService.isStopped() ||
								(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
							playTrack(autoPlayTrackIndex);
						}
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						// Autoplay was requested without an index, so playback starts from the
						// first track.
						playTrack(0);	// Autoplay first track
						autoPlayPending = false;
					}
				}
			}

			// Indicators are refreshed once the service is known, using the modes stored in
			// preferences.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; bindRequested stays set until onStop unbinds.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Bound cache service, used directly by the context menu and the cache scan; when it
			// is null those paths fall back to startService intents.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// Set the cache data file and the cache file of this playlist
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadForMerge("Audio34183_cache.dat");
			// The scan also needs playlist, which is why updateAdapter starts it too: whichever of
			// cache binding and playlist arrival comes second gets a full scan.
			startPlaylistCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;

			// Clear the pending loader
			pendingLoader = null;
		}
	};

	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Follows the player service. Every action except the playlist check below updates only views,
	 * and each view setter looks its view up again if the cached reference is null.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			
			// Ignore intents for other playlists
			if(!isPlayingPlaylist()) {
				return;
			}

			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(intentAction)) {
				String newState = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

				// A missing STATE extra makes valueOf throw, since Enum.valueOf rejects null, and
				// an unknown name throws IllegalArgumentException.
				PlaybackState state = PlaybackState.valueOf(newState);
				switch (state) {
				// While preparing, the title is taken from the service, the pause button is shown,
				// blinking stops and the time restarts at 0:00.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);	// Show paused button
					showTimeView();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				case Playing: {
					updateControls();

					updatePlayPauseButtons(true);
					showTimeView();
					break;
				}
				// Paused shows the play button and makes the current time blink until showTimeView
				// stops it.
				case Paused: {
					updatePlayPauseButtons(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				}
				case Stopped: {
					// onStop sets seekBar to null, so it is looked up again before being reset.
					if (seekBar == null) {
						seekBar = (SeekBar)Audio34183.this.findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					showTimeView();

					// The title is cleared after a stop unless it already shows the no-track text,
					// which is kept.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				default:
					break;
				}

				// Update adapter, to refresh the track states
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					// Uses the same unit as getDuration, which updateControls sets as the seek bar
					// maximum, so both progress and text stay in step.
					int newPos = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPos);
					setCurrentTimeText(TimeFormatter.format(newPos));
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track label. When the player is stopped and the
				// title shows something else, it is blanked instead, matching the Stopped case
				// above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(intentAction)) {
				String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				// Service errors replace the title so the user sees them in the control bar.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered nowhere in the shown code; its handler does nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignore intents
		}
	}

	// Syncs the cache states of the playlist items with the cache files and the player
	private TrackCacheTask metadataTask;
	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		// Needs the bound cache service; while it is unbound the scan waits for cacheConnection to
		// start it.
		if (audioCacheService != null) {
			if (metadataTask != null) {
				// A scan already running is cancelled with interruption so two scans never update
				// cache states at once.
				metadataTask.cancel(true);
			}
			metadataTask = new TrackCacheTask();
			// owner is set before execute because doInBackground reads the activity through it on
			// a worker thread.
			metadataTask.owner = this;
			metadataTask.execute();
		}
	}

	/**
	 * Raw AsyncTask that brings each playlist row's cache entry in line with the files on disk and
	 * the player state, and returns a Boolean saying whether anything changed.
	 */
	final class TrackCacheTask extends AsyncTask {
		Audio34183 owner;

		@Override
		protected final Object doInBackground(Object[] data) {
			Playlist ownerPlaylist = owner.playlist;
			boolean updated = false;

			if (ownerPlaylist != null && owner.audioCacheService != null) {
				// Both settings are read once per scan, so a change mid-scan applies from the next
				// scan.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item, and every play-state branch below also checks
					// playingCurrentPlaylist, so no row of this list is marked as playing.
					boolean playingCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem = playingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = owner.playlist.size();
					// The loop checks isCancelled on each row so a cancelled scan stops early
					// instead of finishing the list.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean currentUrl = audioItem.isSameAs(currentItem);

							// Is it in the cache?
							if (owner.audioCacheService.hasEntry(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								// A cached flag survives only while caching is enabled and the
								// file exists; for example, a cached entry whose file was deleted
								// is set not cached and updated becomes true.
								if (cacheItem.cached) {
									// Drop the cached flag if the cache file is not usable
									if (!(cacheEnabled && isCacheFileAvailable(owner, cacheItem.fileName))) {
										owner.audioCacheService.setInCache(url, false);
										updated = true;
									}
								} else {
									// A downloaded entry not yet flagged is marked cached when its
									// file is usable; otherwise it goes back to NONE so it can be
									// downloaded again.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// If cache exists and is enabled, mark it cached. Otherwise, reset it.
										if (cacheEnabled && isCacheFileAvailable(owner, cacheItem.fileName)) {
											owner.audioCacheService.setInCache(url, true);
										} else {
											owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}

								// Go from queued to downloading
								// Go from playing to stopped
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued rows start downloading, except
								// live streams and items that cannot be downloaded.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									// Start downloading
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										owner.audioCacheService.download(audioItem.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingCurrentPlaylist || !currentUrl)) {
									// Not playing this anymore
									owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The current row mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED while paused. A stopped player leaves the row's
							// state as it is.
							if (playingCurrentPlaylist && currentUrl) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the file checks run; no play states are
					// changed.
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;

							// Is it in the cache?
							if (owner.audioCacheService.hasEntry(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									// Drop the cached flag if the cache file is not usable
									if (!(cacheEnabled && isCacheFileAvailable(owner, cacheItem.fileName))) {
										owner.audioCacheService.setInCache(url, false);
										updated = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// If cache exists and is enabled, mark it cached. Otherwise, reset it.
										if (cacheEnabled && isCacheFileAvailable(owner, cacheItem.fileName)) {
											owner.audioCacheService.setInCache(url, true);
										} else {
											owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}

			// Boxed into a Boolean, which onPostExecute unboxes on the UI thread.
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object data) {
			boolean updated = (Boolean) data;

			// A cancelled scan leaves the list alone; an unchanged scan skips the redraw.
			if (!isCancelled()) {
				if (updated) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	// Views
	private SeekBar seekBar;
	/**
	 * Views are cached lazily by the setters below. onStop sets trackTitleView and seekBar to null
	 * so they are looked up again after a restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Background of the control bar, set by applyColors when a dark primary color is given.
	 */
	private int controlsBackgroundColor;
	/**
	 * Both start as white with 0xDF alpha; applyColors replaces them from the theme or the given
	 * color.
	 */
	private int activeColor = 0xDFFFFFFF;		// White
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Mirrors the title text. It is saved in the Bundle, and comparing it with the no-track string
	 * decides whether a title may be overwritten.
	 */
	private String statusText;
	private boolean shareOptionEnabled = true;

	/**
	 * Each run flips timeVisible and shows or hides the current time, which makes it blink while
	 * paused; showTimeView stops it and leaves the time visible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio34183.this.currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});
	private boolean timeVisible = false;

	/**
	 * Created on the thread that builds the activity, so posts from fetch callbacks run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	// Updates the seek bar every second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Stops the update chain when the service is gone.
			if (Audio34183.this.audioService == null) {
				return;
			}
			if (seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				// -1 means the service has no position, so 0:00 is shown.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}

				// Reposts itself every 1000 ms only while playing; a pause or stop ends the chain
				// until updateControls starts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Options
	private static final String KEY_NEEDS_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PROGRESS_START_PENDING = "StartProgressWhenActionReady";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_STATUS_TEXT = "StatusText";
	/**
	 * True from showTrackInfo until the info dialog's OK or cancel; saved so onCreate knows a
	 * dialog was open and does not start the busy indicator.
	 */
	boolean showingTrackInfo;

	/**
	 * Forced false in onCreate; when set, onServiceConnected or updateAdapter plays the first
	 * track.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrackIndex = -1;
	/**
	 * Both -1 means no ringtone request is pending. They carry the request through the rationale
	 * dialog, the permission result and the settings screen round trip.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	// Context menu options
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;		// Preference

	/**
	 * Compares by isSameAs, not identity, so a service holding another object for the same
	 * playlist still counts.
	 */
	private boolean isPlayingPlaylist() {
		// Make sure the service is playing this playlist
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private Toast toast = null;
	/**
	 * One Toast is reused so quick toggles replace its text instead of queueing new toasts. A null
	 * or empty message shows nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// ContextMenuListener interface implementation
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					contextMenu.setHeaderTitle(audioItem.title);
					contextMenu.add(TRACK_INFO_SUBMENU_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Ringtone entry appears only on devices with a phone radio, matching the check
				// setRingtone makes.
				if (ringtoneEnabled && isPhoneDevice()) {
					contextMenu.add(RINGTONE_SUBMENU_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled) {
					contextMenu.add(NOTIFICATION_SUBMENU_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled) {
					contextMenu.add(ALARM_SUBMENU_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				// The last argument tells the adapter whether this row is the service's current
				// track.
				PlaylistAdapter.addCacheMenuItems(contextMenu, trackIndex, audioItem, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex));

				if (shareEnabled) {
					contextMenu.add(SHARE_SUBMENU_ID, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index; -1 is passed straight to super.
		int index = item.getItemId();
		if (index != -1) {
			int submenuId = item.getGroupId();
			switch (submenuId) {
			// Ringtone, notification and alarm sounds all need WRITE_SETTINGS first, then storage
			// permission, then setRingtone; each step carries the request code and index.
			case RINGTONE_SUBMENU_ID:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkRingtonePermission(READ_WRITE_RINGTONE_PERMISSION_REQUEST, index);
					} else {
						requestWriteSettings(READ_WRITE_RINGTONE_PERMISSION_REQUEST, index);
					}
				}
				break;
			case NOTIFICATION_SUBMENU_ID:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkRingtonePermission(READ_WRITE_NOTIFICATION_PERMISSION_REQUEST, index);
					} else {
						requestWriteSettings(READ_WRITE_NOTIFICATION_PERMISSION_REQUEST, index);
					}
				}
				break;
			case ALARM_SUBMENU_ID:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkRingtonePermission(READ_WRITE_ALARM_PERMISSION_REQUEST, index);
					} else {
						requestWriteSettings(READ_WRITE_ALARM_PERMISSION_REQUEST, index);
					}
				}
				break;
			case SHARE_SUBMENU_ID:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// buildNowPlayingText already wraps the text in the listening_to
							// string; the label fallback covers an empty result.
							String nowPlaying = buildNowPlayingText(audioItem);

							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
							}

							// Plain text ACTION_SEND lets any sharing app take the text.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case TRACK_INFO_SUBMENU_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// pendingTrackItem is set before showDialog because onPrepareDialog reads
						// it to pick and start the right fetch.
						audioItem.type.isLiveStream();
						this.pendingTrackItem = audioItem;
						showDialog(Audio34183.DIALOG_DOWNLOADING_METADATA);
					}
				}
				break;
			default:
				// Groups not matched above are the cache actions, handled by number.
				switch (submenuId) {
				// Download then play: the cache service gets a PendingIntent that starts
				// AudioService with PLAY, the track index, playlist id and manager prefix, and
				// sends it when the download completes.
				case 11:	// Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Two fresh request codes keep these PendingIntents from matching
								// earlier ones. Without FLAG_UPDATE_CURRENT, an equal intent under the same code
								// would be handed back with its old extras.
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;

								Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
								}

								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio34183_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
								}
								// A load request for this playlist's saved JSON travels with the
								// play intent as a second PendingIntent under its own request
								// code.
								Intent loadIntent = Audio34183_PlaylistManager.createLoadIntent(this, "Audio34183_playlist.json");
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

								if (pendingIntent != null) {
									// When bound, the cache service is called directly; otherwise
									// it is started with a DOWNLOAD intent carrying the same URI,
									// autoplay flag and PendingIntent.
									if (audioCacheService != null) {
										audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
									} else {
										Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(cacheIntent);
									}
									getEventPrefix();
									getString(R.string.Audio34183_activity_title);
									Analytics.trackEvent("Audio", "Play", "Audio34183");
								} else {
									// We can't go on. Bail.
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					return true;
				case 12:	// Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Plain download without autoplay, by direct call when bound or by
								// DOWNLOAD intent otherwise.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false);
								} else {
									Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					return true;
				case 13:	// Cancel download
					// Cancelling needs the bound service; with no binding nothing happens.
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					return true;
				// Groups 14 and 15 both start the track through playTrack.
				case 14:
					playTrack(index);
					getEventPrefix();
					getString(R.string.Audio34183_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio34183");
					return true;
				case 15:
					playTrack(index);
					getEventPrefix();
					getString(R.string.Audio34183_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio34183");
					return true;
				case 16:	// Pause
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					return true;
				case 17:	// Stop
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					return true;
				// For the current track, playback seeks to 0 and the saved progress is cleared;
				// for any other track, only the saved progress is cleared, which needs the cache
				// service. The list is redrawn only if something was reset.
				case 18:	// Reset position
					if (audioService != null && playlist != null){
						boolean reset = false;
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							reset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							reset = true;
						}

						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				case 19:	// Delete
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								// Deleting goes through the bound service, or a DELETE intent when
								// unbound.
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
				}
			}
			// Groups 1 to 6 are consumed here even when their flag was off.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	// Read and write settings (with permission request if needed)
	private static final int READ_WRITE_RINGTONE_PERMISSION_REQUEST = 1;
	private static final int READ_WRITE_NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int READ_WRITE_ALARM_PERMISSION_REQUEST = 3;

	// Track context menu group IDs
	private static final int RINGTONE_SUBMENU_ID = 1;
	private static final int NOTIFICATION_SUBMENU_ID = 2;
	private static final int ALARM_SUBMENU_ID = 3;
	private static final int SHARE_SUBMENU_ID = 4;
	private static final int TRACK_INFO_SUBMENU_ID = 6;

	/**
	 * The request is stored first because the rationale dialog and permission result arrive later,
	 * and onRequestPermissionsResult reads the track index back from these fields.
	 */
	private void checkRingtonePermission(int requestedPermission, int requestedTrackIndex) {
		pendingPermissionCode = requestedPermission;
		pendingTrackIndex = requestedTrackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingPermissionCode holds requestedPermission here, so the result
							// comes back under the same code.
							ActivityCompat.requestPermissions(Audio34183.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestedPermission);
			}
		} else {
			// Permission already granted: the sound is set at once and the pending request
			// cleared.
			switch (requestedPermission) {
			case READ_WRITE_RINGTONE_PERMISSION_REQUEST:
				setRingtone(requestedTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case READ_WRITE_NOTIFICATION_PERMISSION_REQUEST:
				setRingtone(requestedTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case READ_WRITE_ALARM_PERMISSION_REQUEST:
				setRingtone(requestedTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener handles OK and cancel and tells them apart by which; a dismissal goes to
	 * cancelListener.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	// Once the user has granted the permission, we set the ringtone.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each code maps to a RingtoneManager type. An empty grantResults, which Android gives
		// when the request is interrupted, counts as a denial.
		switch (requestCode) {
		case READ_WRITE_RINGTONE_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case READ_WRITE_NOTIFICATION_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case READ_WRITE_ALARM_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending fields are cleared after every result, granted or not.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	// WRITE_SETTINGS is a special permission, it requires taking the user to
	// the settings screen of the app.
	private void requestWriteSettings(int requestedPermission, int requestedTrackIndex) {
		pendingPermissionCode = requestedPermission;
		pendingTrackIndex = requestedTrackIndex;

		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Use this to check for the WRITE_SETTINGS permission (on API 23 and above)
	// Otherwise, for lower APIs, return true
	private boolean canWriteSettings() {
		// Below API 23 WRITE_SETTINGS is an install-time permission, so no runtime check is made.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}

	// Shows the track info dialog with the loaded info
	void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
		trackInfoTask = null;
		this.pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog discards the progress dialog so the next showDialog creates a
					// new one and onPrepareDialog starts a new fetch.
					removeDialog(Audio34183.DIALOG_DOWNLOADING_METADATA);

					// Set up dialog title and message
					String title;
					// ShoutcastMetadata.empty() is compared by reference. It and null both show only
					// the title, with the stream section hidden.
					if (metadata != null && metadata != ShoutcastMetadata.empty()) {
						String newLine = System.getProperty("line.separator");

						// With a song title, the dialog title is the track title, two line breaks,
						// then the song; for example, track title Station and song title Hymn give
						// Station, a blank line, then Hymn.
						if (metadata.getSongTitle().length() > 0) {
							title = audioItem.title + newLine + newLine + metadata.getSongTitle();
						} else {
							title = audioItem.title;
						}

						// A nonzero status reads as online; listener counts and bitrate follow,
						// one per line.
						String message = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newLine
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, metadata.bitrate);

						trackInfoShoutcast = message;
					} else {
						title = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked for every track, so only title, stream
					// and description sections can show.
					trackInfoTitle = title;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(Audio34183.DIALOG_TRACK_INFO);

					// Labels the analytics event by whether this URI was marked as having a bad
					// info page.
					if (hasNewTrackInfo(audioItem.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * False for a null URI, so a track without one never starts a fetch.
	 */
	private boolean hasNewTrackInfo(String trackUrl) {
		return trackUrl != null && !trackUrl.equals(this.lastBadPageUrl);
	}

	// Dialogs
	private View trackInfoView;
	
	/**
	 * Managed dialogs are created once per id and reused until removeDialog, so content setup
	 * belongs in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DOWNLOADING_METADATA:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch with interruption and removes the
			// dialog, so its callback finds no pending item.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (Audio34183.this.trackInfoTask != null) {
						// Request a cancel, so the task stops
						Audio34183.this.trackInfoTask.cancel(true);
						Audio34183.this.trackInfoTask = null;
						Audio34183.this.pendingTrackItem = null;
						removeDialog(Audio34183.DIALOG_DOWNLOADING_METADATA);
					}
				}
			});
			dialog = progressDialog;
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			// Inflated without a parent because the AlertDialog hosts it through setView.
			this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							// Clearing the flag keeps a recreated activity from showing the dialog
							// again.
							Audio34183.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio34183.this.showingTrackInfo = false;
						}
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog, so it refreshes the info dialog each time and starts a new fetch
	 * for the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled when the dialog is not meant to be showing, such as after OK.
			if (showingTrackInfo && this.trackInfoView != null) {
				TextView textView;

				textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						textView.setText(this.trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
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

				// Album
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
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

				// Year
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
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

				// Shoutcast
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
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

				// Description
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Do this in a delayed callback
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio34183.this.trackInfoScrollY);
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
		} else if (id == DIALOG_DOWNLOADING_METADATA) {
			// With no pending item, such as when the dialog is shown again after a recreation that
			// kept no item, a failure task is posted instead of a fetch.
			if (this.pendingTrackItem != null) {
				final AudioItem audioItem = this.pendingTrackItem;

				// Live streams fetch stream metadata unless their URI is recorded as bad, in which
				// case only the title is shown with no stream section.
				if (audioItem.type.isLiveStream()) {
					if (hasNewTrackInfo(audioItem.uri)) {
						pendingTrackItem = audioItem;
						TrackInfoLoader.ResultListener callback = new Audio34183TrackDownloadListener(this, audioItem);
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, ShoutcastMetadata.empty());
					}
				} else {
					// Other tracks load file metadata: from the APK's assets for asset items,
					// otherwise from the remote URI.
					pendingTrackItem = audioItem;

					// For other items, we load the info of the file.
					MetadataCallback callback = new Audio34183TrackInfoCallback(this, audioItem);

					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;

						try {
							String assetFilename = audioItem.uri;
							// Assets sit under the playlist's folder; for example, folder
							// Audio34183 and URI a.mp3 open Audio34183/a.mp3.
							String addressSubPath = playlist != null ? playlist.folder : null;
							if (addressSubPath != null && !"".equals(addressSubPath)) {
								assetFilename = addressSubPath + "/" + assetFilename;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilename) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							this.pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio34183TrackInfoErrorTask(this, audioItem));
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteInfoTask;

						// Load the remote file
						remoteInfoTask.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio34183TrackInfoFailedTask(this));
				}

				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Returning from the system settings screen: if writing is now allowed, the stored ringtone
	 * request goes on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Continue with the storage permission for the pending request
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					checkRingtonePermission(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				// Clear the request codes so we can continue.
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A device with no TelephonyManager counts as a phone; otherwise PHONE_TYPE_NONE, as on
	 * devices without a phone radio, means no phone.
	 */
	private boolean isPhoneDevice() {
		boolean isPhone = false;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			isPhone = true;
		} else {
			isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isPhone;
	}

	/**
	 * Needs mounted external storage, a valid index and a track that is not a live stream.
	 * Ringtones also need a phone, while notification and alarm sounds do not. SetRingtoneService
	 * receives the item, folder and type and does the work.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						// A ringtone can only be set on a phone
						if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any other type; callers in this class pass only the
	 * three RingtoneManager types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	// General-use helpers
	
	private static String getEventPrefix() {
		// Yields audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True from onRetainCustomNonConfigurationInstance, which runs for a configuration change,
	 * until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Builds title, then artist, album and year in parentheses, then the URI for remote items. For
	 * example, title Psalm 23, artist Reader and album Psalms give Psalm 23 (Reader, Psalms).
	 * Without a title the URI alone is used, and the result is always wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String title = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				String titleInfo = "";
				if (hasArtist || hasAlbum || hasYear) {
					titleInfo += title + " (";
					if (hasArtist) {
						titleInfo += artist;
						if (hasAlbum) {
							titleInfo += ", " + album;
						}
						if (hasYear) {
							titleInfo += ", " + year;
						}
					} else if (hasAlbum) {
						titleInfo += album;
						if (hasYear) {
							titleInfo += ", " + year;
						}
					} else if (hasYear) {
						titleInfo += year;
					}
					titleInfo += ")";
				} else {
					titleInfo = title;
				}

				if (audioItem.isRemote()) {
					if (titleInfo.length() > 0) {
						titleInfo += " ";
					}
					titleInfo += audioItem.uri;
				}

				nowPlaying = titleInfo;
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				nowPlaying = audioItem.uri;
			}
		}

		// Even if no text, still put something like "listening to ..." so user
		// knows what's supposed to be there.
		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio34183_activity_title);
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final boolean isHelperEnabled() {
		// Decided by the static helper for this activity with the key none.
		return helper.isEnabled(this, "none");
	}

	@Override
	protected final boolean isRootActivity() {
		return false;
	}
	
	/**
	 * -1 means take the text color of the toolbar theme. Inactive color is derived from the theme
	 * and the active color; play, pause, prev, next, title and both times get the active color,
	 * while shuffle and repeat start inactive until their indicators are updated.
	 */
	private void applyColors(int primaryColor) {
		if (primaryColor == -1) {
			// Default
			primaryColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (primaryColor != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, primaryColor));
			}
		} else {
			activeColor = primaryColor;
		}

		inactiveColor = activeColor;
		primaryColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (primaryColor != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, primaryColor), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected final void applyColors(int primaryDarkColor, int primaryColor) {
		// -1 leaves the control bar background unchanged; the primary color is applied either way.
		if (primaryDarkColor != -1) {
			controlsBackgroundColor = primaryDarkColor;
			// Update controls
			LinearLayout root = (LinearLayout) findViewById(R.id.music_controls);
			if (root != null) {
				root.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyColors(primaryColor);
	}

	/**
	 * Rotation read in onCreate.
	 */
	private int lastRotation = -1;

	// Lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio34183_activity_title);

		// The control bar is a ViewStub. NO_ID keeps the inflated layout's own id, so later
		// lookups of R.id.music_controls find the inflated LinearLayout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		boolean savedGettingTrackItem = false;

		this.recyclerView = (RecyclerView) this.findViewById(
				R.id.recycler);
		// Row changes never resize the list view, which lets RecyclerView skip re-measuring it.
		this.recyclerView.setHasFixedSize(true);

		// Set layout manager
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Restores dialog texts, title, refresh flags and any fetch in progress; a saved
		// pendingTrackItem marks a fetch that onPrepareDialog will restart.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadPageUrl = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			this.pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (this.pendingTrackItem != null) {
				savedGettingTrackItem = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// Update hidden refresh status
			this.progressStartPending = savedInstanceState.getBoolean(KEY_PROGRESS_START_PENDING);
			this.needRefreshAction = savedInstanceState.getBoolean(KEY_NEEDS_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A track index to play on open, or -1; it is consumed once by onServiceConnected or
			// updateAdapter.
			this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;		// Default to off

		// While the manager is busy, the result arrives as a broadcast, so only the flags and busy
		// indicator are set up here.
		if (!Audio34183_PlaylistManager.isLoadingOrExpanding(this)) {

			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio34183_track_types,
					R.array.Audio34183_track_files);

			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				boolean startProgress = true;

				// A track info dialog that was showing or loading takes priority over the busy
				// indicator.
				if (this.showingTrackInfo || savedGettingTrackItem) {
					startProgress = false;
				}

				long maxAgeMillis;
				if (!startProgress) {
					// Was showing or loading track info, so accept any saved playlist
					maxAgeMillis = 0L;
				} else {
					// One day in milliseconds (86,400,000) is passed as the maximum age of the
					// saved playlist; PLAYLIST_NOT_LOADED leads to expandPlaylist.
					maxAgeMillis = AlarmManager.INTERVAL_DAY;
				}

				loadPlaylist(maxAgeMillis);
			} else {
				// Non-expandable tracks are built at once from the resource arrays, with the same
				// path and id that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio34183/playlist_254216_214224_34183";
				expander = expander.addTracks(this, R.array.Audio34183_track_files, R.array.Audio34183_track_titles, R.array.Audio34183_track_descriptions, R.array.Audio34183_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.id = this.getClass().getName();
				playlist = expander.build();

				this.updateAdapter();
			}
		} else {
			// After recreation the flags came from the Bundle; on a fresh start they are worked
			// out from the arrays.
			if (savedInstanceState == null) {
				this.needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio34183_track_types,
						R.array.Audio34183_track_files);
			}
			if (Audio34183_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// In case user presses volume buttons during load
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// Initialize orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply initial colors just in case
		applyColors(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Read frequently used preferences into local values.
		this.playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding with the START action creates the service if needed; onServiceConnected
		// completes the setup.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			//  Bind to the service
			Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

		// Each receiver is registered once per start and set back to null in onStop, which keeps
		// registrations paired with unregistrations.
		if (this.audioServiceReceiver == null) {
			// This is a local broadcast so we only listen for it within our own app.
			IntentFilter playerFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, playerFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			// This is a local broadcast so we only listen for it within our own app.
			IntentFilter playlistManagerFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34183.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34183.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34183.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Just in case we didn't bind right away
		updateControls();
	}

	// This is so we can just check and reload on restart
	@Override
	protected void onRestart() {
		// Only expandable playlists are refreshed: an EXPANDED status expands again and a SAVED
		// one reloads with the one-day limit.
		super.onRestart();

		if (this.playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio34183_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(AlarmManager.INTERVAL_DAY);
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
		// Saves the scroll position and playback state while the activity is still certain to be
		// alive.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Skips saving while the manager is already saving or expanding.
		if (this.playlistExpandable) {
			// Check before saving, since there may be no point
			if (!Audio34183_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The cache scan is cancelled so it stops touching the activity after the cache binding
		// ends.
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}

		// Unbind from the service
		if (this.serviceBound || this.bindRequested) {
			unbindService(playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		// onStart binds the cache connection every time, so it is unbound every time.
		unbindService(cacheConnection);
		cacheServiceBound = false;

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Clear view references
		this.trackTitleView = null;
		this.seekBar = null;

		// Stop the progress indicator
		stopProgress();
	}

	@Override
	protected void onDestroy() {
		// Cleanup background tasks
		if (trackInfoTask != null) {
			// The info fetch is cancelled so its callback does not run against a destroyed
			// activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		this.pendingTrackItem = null;

		if (blinkTask != null) {
			blinkTask.stop();
		}

		// Clean up AudioService, to avoid memory leak
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A fetch in progress is saved as its item; onCreate sees it and onPrepareDialog restarts
		// the fetch.
		if (this.pendingTrackItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, this.pendingTrackItem);
		}
		outState.putString(KEY_LAST_BAD_7_HTML, this.lastBadPageUrl);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// Scroll position is read from the live dialog view only while it is showing.
		if (showingTrackInfo && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);


		// This is hidden status for a refresh action.
		outState.putBoolean(KEY_PROGRESS_START_PENDING, this.progressStartPending);
		outState.putBoolean(KEY_NEEDS_REFRESH_ACTION, this.needRefreshAction);

		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Lifecycle helpers
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34183.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio34183_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio34183/playlist_254216_214224_34183";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = this.getRepeatMode();
		playlistExpander.id = this.getClass().getName();
		Audio34183_PlaylistManager.setLastPlaylist(playlistExpander.build());
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34183_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34183_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34183_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34183_track_types);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34183_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startProgress();
	}

	// Playlist helpers and callbacks

	private void updateAdapter() {
		if (this.recyclerView == null) {
			// No view to update
			return;
		}

		// Set the adapter
		if (this.recyclerView.getAdapter() == null) {
			// The first call creates the adapter with this activity as all three listeners; later
			// calls only swap its playlist.
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio34183));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startPlaylistCacheTask();

		// Restore last position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Start playing?
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrackIndex >= 0) {
					boolean serviceHasSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

					// Play the track if the service is stopped, or paused on another playlist
					if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist)) {
						playTrack(autoPlayTrackIndex);
					}

					// Clear pending status...we never auto-play twice
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else {
					// Honor pending status and autoplay first track
					if (autoPlayPending) {
						boolean serviceHasSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

						// Play the track if the service is stopped, or paused on another playlist
						if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist)) {
							// Play first track
							playTrack(0);
						}

						autoPlayPending = false;
					}
				}
			}
		}
	}

	@Override
	public final void onTrackClicked(int index) {
		// Negative indexes, such as a row without a position, are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventPrefix();
		getString(R.string.Audio34183_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio34183");
	}

	/**
	 * Needs the row's item from the adapter; with no item or no service, nothing is sent. The
	 * service receives the whole playlist and a PLAY intent with the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
		if (audioItem != null) {
			if (this.audioService != null) {
				// We need to make sure the service has the playlist too
				this.audioService.setPlaylist(playlist);
				this.audioService.startPosition = 0;
				this.audioService.setAutoResume(false);

				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
				startService(intent);

				// The title view is looked up again on the next update.
				trackTitleView = null;

				// If not yet bound, binding with the play intent lets onServiceConnected update
				// the controls; otherwise they update now.
				if (!this.serviceBound) {
					this.bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * The mode goes to the service, the playlist, the indicator and preferences. commit writes
	 * synchronously so a following read sees the new value.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * Shuffles our playlist, then shuffles the service's playlist only if its order differs from
	 * ours. When both are the same object, hasSameOrder holds and it is not shuffled twice.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		// First, update the playlist we're using in the tab
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Then, update the audio service playlist.
		Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if(audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// If audioServicePlaylist is different, then reshuffle.
				boolean differentPlaylists = playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true;
				if (differentPlaylists) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		// Finally, update UI and save to prefs for default in case service isn't running.
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * Preferences default to OFF when nothing is stored, and valueOf throws for a stored name it
	 * does not know; the fallbacks run only when preferences are null.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences preferences = getPrefs();
		RepeatMode mode = null;
		if (preferences != null) {
			mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getPrefs();
		ShuffleMode mode = null;
		if (preferences != null) {
			mode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	// Stores the first visible list position and the playlist state
	private void savePreferences() {
		if (this.layoutManager != null) {
			// The first fully visible row is saved; NO_POSITION, as with an empty list, is stored
			// as 0.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Options menu

	private void startProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	/**
	 * Always clears the pending flag, so a stop before the menu exists cancels a start that was
	 * waiting.
	 */
	private void stopProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressStartPending = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and any waiting progress start
		// is applied to it now.
		if (this.needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressStartPending) {
				startProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}


	/**
	 * Checks the radio item matching the stored shuffle and repeat modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu submenu;
		MenuItem itemToCheck;

		// Shuffle mode
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if(submenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				itemToCheck = submenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		// Repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if(submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				itemToCheck = submenu.findItem(menuId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat items need a playlist. Shuffle items leave handled false, so super also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Saves the scroll position first, so updateAdapter can restore it once the expanded
		// playlist arrives.
		case R.id.refresh:
			savePreferences();
			expandPlaylist();

			getEventPrefix();
			getString(R.string.Audio34183_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio34183");
			Analytics.trackEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.share:
		{
			String nowPlaying = "";
			// Uses the service's text unless it is the no-track label, adding the stream URI for
			// remote items; otherwise it builds the text from this playlist's current item, and as
			// a last resort from the track label.
			if (audioService != null && audioService.hasTrack()) {
				String text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, text);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					// Include the stream link
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Reproduce text normally shown on playlist
				AudioItem audioItem = playlist.getCurrentItem();
				nowPlaying = buildNowPlayingText(audioItem);
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	// Click handlers

	// OnClickListener
	@Override
	public void onClick(View view) {
		// Play sends the playlist's current index, or 0 with no playlist, after handing the
		// playlist to the service.
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					// We need to make sure the service has the playlist too
					this.audioService.setPlaylist(playlist);
					this.audioService.startPosition = 0;

					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventPrefix();
					getString(R.string.Audio34183_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio34183");
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// Only control the service if it plays this playlist
				if (isPlayingPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				// Only control the service if it plays this playlist
				if (isPlayingPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between the two modes and shows a toast naming the new one.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				RepeatMode repeatMode = getRepeatMode();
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

	// Update UI

	private void updateControls() {
		// Initialize member views
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);

		// Update seek bar
		if (this.seekBar != null) {
			// Controls are live only while the service plays this playlist; otherwise everything
			// is reset to the no-track state.
			if (this.audioService != null && isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);

				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());

					// The title is replaced only when it has no view, no text, or shows the
					// no-track label, so an error or status message is not overwritten.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}

					int seekPosition = this.audioService.getCurrentPosition();
					if (seekPosition != -1) {
						this.seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Start progress timer while playing
					if (this.audioService.isPlaying()) {
						// Starts the once-a-second progress chain that progressUpdater continues.
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Set up seek bar callback
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						// Only user drags seek, and only for this playlist; the time text follows
						// the thumb either way.
						if (fromTouch && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);

				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTimeView();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * maxAgeMillis tells the manager how old a saved file may be; 0 is used when a track info
	 * dialog was involved.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34183.PlaylistManager.action.LOAD", null, this, Audio34183_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34183_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist is published through the manager's static field because the intent carries only
	 * the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34183.PlaylistManager.action.SAVE", null, this, Audio34183_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34183_playlist.json");
		Audio34183_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// If the service has no playlist, ours is simply handed over.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					// A service playlist that neither matches nor is the same playlist is left
					// untouched, and the method returns without handing ours over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept only if it still points at the item playing.
					// Otherwise the playing item is searched in the new playlist, first as an
					// item, then by URI. For example, an item at index 3 of the old list found at
					// 5 in the new one makes 5 current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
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
				// The new playlist takes over the service's playback state so rows draw correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing this playlist; in any other case play is shown.
		boolean show = playing && isPlayingPlaylist();

		// Play button
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (show) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause button
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (show) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			// Shuffle on keeps the current drawable and tints it active; sequential or anything
			// else resets the drawable and tints it inactive.
			switch (shuffleMode) {
			case SHUFFLE:
				indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			// ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain one and
			// differ only by active or inactive tint.
			switch (repeatMode) {
			case OFF:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even if the view is missing, so the text is saved and shown later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	private void showTimeView() {
		// Needs both the timer and the time view; it stops the blinking and leaves the time
		// visible.
		if (!(this.blinkTask == null || this.currentTimeView == null)) {
			this.blinkTask.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Static helpers/methods

	// Checks whether the cache file of a track exists
	static boolean isCacheFileAvailable(Audio34183 audio, String fileName) {
		return audio.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}
}
