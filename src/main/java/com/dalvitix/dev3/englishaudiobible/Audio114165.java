/*
 * Shows one fixed audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and cached files for the same
 * tracks. The playlist is built from resource arrays, or loaded and expanded by
 * Audio114165_PlaylistManager. Requests to that manager go out as service intents, and its results
 * come back as local broadcasts; the playlist object itself is passed through the manager's static
 * current-playlist slot, not through intent extras. onStart binds both services and registers
 * three receivers, and onStop saves, cancels the cache scan, unbinds and unregisters them. Shuffle
 * and repeat modes are kept in shared preferences and copied onto both the activity's playlist and
 * the service's playlist.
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

/**
 * Screen controller for the playlist: it handles clicks on the transport buttons, row taps and row
 * context menus from PlaylistAdapter, and context-menu callbacks. The field playlist is the list
 * shown here; isPlaylistActive() is true only when the bound service holds a playlist that
 * isSameAs it, and most playback UI updates are gated on that.
 */
public class Audio114165 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener,
		ContextMenuHelper.ContextMenuListener,
		ContextMenuHelper.ContextItemCallback {

	/**
	 * Receiver for SetRingtoneService results. It is created and registered in onStart only while
	 * this is null, and onStop unregisters it and sets it back to null, so null means not
	 * registered.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Handles the outcome of the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
	 * expandPlaylist and savePlaylist. The broadcasts carry no playlist, so the loaded or expanded
	 * list is read from Audio114165_PlaylistManager.getCurrentPlaylist().
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dalvitix.dev3.englishaudiobible.Audio114165.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the field playlist is replaced below, because afterwards the
				// comparison would be against the new list. It is true when the service is bound
				// and either holds no playlist or holds one that isSameAs the list shown so far.
				boolean wasPlaying = (audioService != null && 
						(audioService.getPlaylist() == null || 
							audioService.getPlaylist().isSameAs(playlist)));

				// The modes come from preferences and are copied onto the loaded list, so the
				// modes stored in the saved file do not override the user's current choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist plist = Audio114165_PlaylistManager.getCurrentPlaylist();

				if (plist != null) {
					playlist = plist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The sync comes before refreshAdapter so the new list already carries the
					// service's current index and playback state when the adapter binds it.
					syncPlaylistWithService(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the freshly loaded list back through the manager; savePlaylist also
					// puts it into the manager's static slot before starting the service.
					savePlaylist();

					// Only a service that was showing this playlist, or had none, is switched to
					// the new instance, with its start position reset to 0.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerState();

					// A service paused on this playlist starts the blinking of the current-time
					// label, the same as a Paused state broadcast does.
					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio114165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no usable saved file, the list is rebuilt from the resource arrays; that
				// result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio114165.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as PLAYLIST_LOADED except that no save is sent here, since
				// expandPlaylist asked the manager to save after expanding, and refreshPlayerState
				// is not called.
				boolean wasPlaying = (audioService != null && 
						(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist plist = Audio114165_PlaylistManager.getCurrentPlaylist();

				if (plist != null) {
					playlist = plist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Runs even when no playlist came back, so the refresh action opened by
				// expandPlaylist is always closed.
				endRefresh();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio114165.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio114165.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant, because valueOf throws for
				// any other string. Only ERROR_EXPANDING closes the refresh action, because
				// expansion is the only request that opens it.
				String status = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);

					switch (playlistStatus) {
					case ERROR_EXPANDING:
						endRefresh();
						break;
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * This class will receive status updates from the Audio Cache Service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * This class will receive status updates from the Audio Service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each branch below reads its data from an extra on the intent; the service's
			// now-playing state is read directly only where a branch needs it.
			final String action = intent.getAction();

			// Only handle messages if we have an active playlist
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");

				RecyclerView.Adapter adapter;

				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

				// The STATE extra must be present and name a PlaybackState constant; valueOf
				// throws on null or an unknown name.
				AudioService.PlaybackState s = AudioService.PlaybackState
						.valueOf(stateStr);
				switch (s) {
				// A new track is loading: the seek bar and time go back to zero, the pause button
				// is shown and any blinking stops so the time label is visible.
				case Preparing:
					if (audioService != null) {
						setStatusText(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					resetBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;
				// refreshPlayerState reads the new duration and position and posts
				// progressUpdater, which keeps polling while the service plays.
				case Playing:
					refreshPlayerState();

					updatePlayPauseButtons(true);
					resetBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);

					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Stopped:
					// onStop sets seekBar to null, so it is looked up again here before being
					// reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					updatePlayPauseButtons(false);

					resetBlink();

					// The status line is cleared only when it isn't already the no-track label, so
					// that label stays visible after a stop.
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						setStatusText("");
					}
					break;
				default:
					break;
				}

				// Every state change rebinds all rows so each row is drawn again against the new
				// playback state.
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The value goes straight into the seek bar and the time label, in the same
					// unit as the duration that refreshPlayerState sets as the seek bar maximum.
					int posValue = intent.getIntExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(posValue);
					setCurrentTime(TimeFormatter.format(posValue));
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");

				// An empty or missing text shows the no-track label. A stopped service gets a
				// blank status instead of its text, unless the label already reads no-track; for
				// example, a stopped service sending a title while the label shows a title leaves
				// the label blank.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setStatusText(text);
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				// An error message replaces the status line; a broadcast without a message changes
				// nothing.
				String msg = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");

				if (msg != null) {
					setStatusText(msg);
				}
			}
		}
	}

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // The scan needs the cache service, so it starts only once that service is bound.
        // cancel(true) stops any older scan, and a new task is made each time because an AsyncTask
        // instance can be executed only once.
        if (audioCacheService != null) {
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }

	/**
	 * Background pass over the playlist that brings each track's cache record in line with the
	 * files on disk and with the service's current track. doInBackground returns Boolean true when
	 * any record was changed, and onPostExecute then redraws the list. The activity reference must
	 * be set before execute, and its fields are read from the background thread.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Audio114165 activity;

		CacheSyncTask() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean result = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// With cleanup false no file is checked, so exists stays false: every entry marked
				// cached is set to not cached, and every DOWNLOADED entry goes back to NONE.
				boolean cleanup = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// The service's current item is used only when the service holds this
					// playlist; otherwise each item is compared with the placeholder from
					// AudioItem.empty().
					boolean isActivePlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isActivePlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();

					for (int i = 0; i < len; i++) {
						// Checked once per item, so cancel(true) from startPlaylistCacheTask or
						// onStop ends the loop between tracks.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						String uri = null;
						boolean playing = false;

						if (item == null) {
							continue;
						} else {
							uri = item.uri;
							playing = item.isSameAs(currentItem);
						}

						// Only tracks that already have a cache entry get their file checks,
						// auto-download and stop marks; the now-playing mark further down runs for
						// every non-null track.
						if (activity.audioCacheService.hasEntry(uri)) {
							CacheItem cacheItem = activity.audioCacheService
									.getItem(uri);

							// An entry marked cached whose file is missing, or was not checked,
							// loses its cached flag.
							if (cacheItem.cached) {
								boolean exists = false;

								if (cleanup && activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
									String path = activity.audioCacheService
											.getPath(cacheItem.fileName);

									File file = new File(path);

									exists = file.exists();
								}

								if (exists == false) {
									activity.audioCacheService.setInCache(uri, false);

									result = true;
								}
							} else {
								// A DOWNLOADED entry not yet flagged as cached is flagged cached
								// when its file exists; otherwise it goes back to NONE. Either way
								// the list needs a redraw.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;

									if (cleanup && activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										String path = activity.audioCacheService
												.getPath(cacheItem.fileName);
										File file = new File(path);

										exists = file.exists();
									}

									if (exists == true) {
										activity.audioCacheService.setInCache(uri, true);
									} else {
										activity.audioCacheService.setState(uri,
												CacheItem.CacheState.NONE);
									}

									result = true;
								}
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// With auto-download on, a QUEUED track starts downloading when it is
							// downloadable and not a live stream. A PLAYING or STREAMING mark on
							// any track that isn't the service's current track of this playlist is
							// reset to STOPPED.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri,
											false);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isActivePlaylist || playing == false)) {
								activity.audioCacheService.setState(uri,
										CacheItem.CacheState.STOPPED);

								result = true;
							}
						}

						// The service's current track is marked STREAMING, PLAYING or PAUSED from
						// the service's state. When the service is neither playing nor paused,
						// continue skips setting result and leaves the mark as it was.
						if (isActivePlaylist && playing == true) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(uri,
											CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(uri,
											CacheItem.CacheState.PLAYING);
								}
							} else {
								if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri,
											CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
							}

							result = true;
						}
					}
				} else {
					// Without a bound audio service only the cached-file checks run; no play-state
					// marks are set and nothing is downloaded automatically.
					int len = activity.playlist.size();

					for (int i = 0; i < len; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						String uri = null;

						if (item == null) {
							continue;
						} else {
							uri = item.uri;
						}

						if (activity.audioCacheService.hasEntry(uri)) {
							CacheItem cacheItem = activity.audioCacheService
									.getItem(uri);

							if (cacheItem.cached) {
								boolean exists = false;

								if (cleanup && activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0) {
									String path = activity.audioCacheService
											.getPath(cacheItem.fileName);

									File file = new File(path);

									exists = file.exists();
								}

								if (exists == false) {
									activity.audioCacheService.setInCache(uri, false);

									result = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;

									if (cleanup && activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										String path = activity.audioCacheService
												.getPath(cacheItem.fileName);
										File file = new File(path);

										exists = file.exists();
									}

									if (exists == true) {
										activity.audioCacheService.setInCache(uri, true);
									} else {
										activity.audioCacheService.setState(uri,
												CacheItem.CacheState.NONE);
									}

									result = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(result);
		}

		@Override
		protected void onPostExecute(Object o) {
			Boolean result = (Boolean) o;

			// result is never null here, since doInBackground returns a Boolean on every path.
			if (!isCancelled() && result.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// Flag for whether to queue up the first track for playing once the
	// audio service is connected
	private boolean playFirstOnConnect;

	// Flag for whether the playlist is loaded through the playlist manager
	private boolean playlistExpandable;

	// Flag for retaining instance
	private boolean retainingInstance;

	// Service connections
	private ServiceConnection audioConnection;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected clears
	 * serviceBound but keeps this reference, so most callers test it for null rather than
	 * serviceBound.
	 */
	private AudioService audioService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Replaced by load, expand and build results, and in onServiceConnected by the service's own
	 * instance when the two lists are the same, so both sides can share one object.
	 */
	private Playlist playlist;
	int selectedIndex = -1;
	
	private MenuItem refreshMenuItem;
	/**
	 * Set when beginRefresh runs before the options menu exists; onCreateOptionsMenu then opens
	 * the refresh action. It is saved with the instance state so the action reopens after
	 * rotation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	// Track dialog
	boolean showingTrackInfo;
	private View trackInfoView;
	private TrackInfoLoader trackInfoLoader;
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewHtml against a track URI; a live stream whose URI equals this value is
	 * shown with empty metadata instead of being fetched. volatile makes a write from another
	 * thread visible here.
	 */
	volatile String lastBadHtml;
	private ServiceConnection cacheConnection;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask syncTask;
	// Data for saving track info across rotations
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched for dialog 3. It is parcelled into the saved state, so
	 * after a rotation onCreate asks for a playlist with max age 0 and the dialog is prepared
	 * again for the same track.
	 */
	AudioItem pendingItem;
	private String statusText;

	private static final int REQUEST_SOUND_SETTINGS = 50;
	/**
	 * -1 means no request pending. The values 1, 2 and 3 select ringtone, notification sound and
	 * alarm sound, the same numbers as the context-menu groups; pendingItemIndex holds the track
	 * position for the same request.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;

	// Track to start playing, taken from the launch intent
	private int autoPlayTrack = -1;
	private int lastRotation = -1;

	// Player type from the podcast preferences
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Controls
	 */
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private LocalBroadcastManager broadcastManager;

	private static boolean firstLaunch = true;
	/**
	 * Static, so one helper instance is shared by every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();
	private int controlsColor;
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	private boolean indicatorBlinkOn = false;
	/**
	 * Each tick shows the time label when the flag is set and hides it otherwise, then flips the
	 * flag. Starting from false, the first tick hides the label and the second shows it, so the
	 * label blinks while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (indicatorBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				indicatorBlinkOn = indicatorBlinkOn ? false : true;
			}
		}
	});

	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second and reposts itself only while the service is playing, so the
	 * chain ends on pause, stop, or when seekBar or audioService is null. A position of -1 resets
	 * the label to 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				return;
			}
		}
	};

	/**
	 * Both connections are made once per instance, so the same objects are passed to bindService
	 * in onStart and to unbindService in onStop.
	 */
	public Audio114165() {
		super();

		audioConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				// The binder carries a reference to the service; get() can return null, and the
				// steps below check for that before using the service.
				audioService = (AudioService) binder.serviceRef.get();
				serviceBound = true;

				refreshPlayerState();

				if (audioService != null && isPlaylistActive()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}

				if (playlist == null || audioService == null) {
					// Nothing to sync yet
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();

					// A service with no playlist, or an empty one, is given this screen's list,
					// starting at position 0 with auto-resume off.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					} else {
						// A service playing a different list is left alone. For the same list the
						// service's instance is adopted, so index and playback state come from the
						// service, and the adapter is pointed at it.
						if (playlist == null
								|| !playlist.isSameAs(servicePlaylist)) {
						} else {
							playlist = servicePlaylist;

							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// The requested track starts only when the service is stopped, or paused on
					// another list, so ongoing playback and a pause on this list are not
					// interrupted. Both flags are cleared so they act at most once.
					if (autoPlayTrack >= 0) {
						if (audioService.isStopped() ||
								(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
							playTrack(autoPlayTrack);
						}

						autoPlayTrack = -1;
						playFirstOnConnect = false;
					} else {
						if (playFirstOnConnect) {
							playTrack(0);

							playFirstOnConnect = false;
						}
					}
				}

				// Indicators are redrawn from the stored preferences, as these are what both lists
				// were given.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				serviceBound = false;
			}
		};
		serviceBound = false;

		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				audioCacheService = (AudioCacheService) binder.serviceRef
						.get();
				cacheServiceBound = true;

				// The shared cache file is selected first and the per-screen file is merged into
				// it. The scan starts only after both calls, so it works on the merged entries.
				audioCacheService
						.selectCache("audio_cache.dat");
				audioCacheService
						.loadForMerge("Audio114165_cache.dat");
						startPlaylistCacheTask();
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				// Only the flag and the track-info loader are cleared; audioCacheService keeps its
				// last reference.
				cacheServiceBound = false;
				trackInfoLoader = null;
			}
		};
		cacheServiceBound = false;
	}

	@Override
	protected final boolean isHelperEnabled() {
		return sharedHelper.isEnabled(this, "none");
	}

	private static String eventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio114165_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final boolean isRootActivity() {
		return false;
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * -1 for the controls colour keeps the current one; the accent colour is handled by
	 * applyThemeColors under the same -1 rule.
	 */
	@Override
	protected final void applyColors(int newControlsColor, int newAccentColor) {
		if (newControlsColor != -1) {
			controlsColor = newControlsColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColors(newAccentColor);
	}

	private void applyThemeColors(int newAccentColor) {
		// -1 takes the accent from the toolbar theme's text colour. If no toolbar theme is set,
		// accentColor keeps its current value.
		if (newAccentColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			accentColor = newAccentColor;
		}

		// The secondary colour, used for the shuffle and repeat indicators in their off state,
		// defaults to the accent and becomes the theme's inactive variant of it when a toolbar
		// theme exists.
		secondaryColor = accentColor;

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), accentColor);
		}

		// Button colors
		ImageView buttonImage = (ImageView) findViewById(R.id.play);
		if (buttonImage != null) {
			buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImage = (ImageView) findViewById(R.id.pause);
		if (buttonImage != null) {
			buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(accentColor);
		}

		buttonImage = (ImageView) findViewById(R.id.prev);
		if (buttonImage != null) {
			buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImage = (ImageView) findViewById(R.id.next);
		if (buttonImage != null) {
			buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (buttonImage != null) {
			buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonImage != null) {
			buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(accentColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Put the activity title in the toolbar
		this.setActivityTitle(R.string.Audio114165_activity_title);

		// The ViewStub must be adjusted before we get references to the
		// individual controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		// setInflatedId(View.NO_ID) makes the inflated view keep its own id, so the controls
		// inside it are found by their ids below. A null result hides the stub instead.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean needTrackInfo = false;

		// Keys here match those written in onSaveInstanceState; a pending track-info fetch counts
		// as needing track info.
		if (savedInstanceState != null) {
			needTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = needTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Check if we were launched with an intent to play a specific audio
		// track
		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnConnect = false;

		// When the manager is idle, an expandable list is loaded from its saved JSON file, and any
		// other list is built at once from the resource arrays. When the manager is busy, no
		// second request is sent; the result arrives by broadcast, and the refresh action opens if
		// it is expanding.
		if (Audio114165_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio114165_track_types,
					R.array.Audio114165_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// 86400000 ms is 24 hours. 0 is passed instead while the track info dialog is
				// shown or pending.
				long maxAge = 86400000;

				if (showingTrackInfo || needTrackInfo == true) {
					maxAge = 0;
				}

				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio114165/playlist_254216_214224_114165";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
						R.array.Audio114165_track_files,
						R.array.Audio114165_track_titles,
						R.array.Audio114165_track_descriptions,
						R.array.Audio114165_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();

				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio114165_track_types,
						R.array.Audio114165_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio114165_PlaylistManager.isExpanding(this)) {
				beginRefresh();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Runs after the controls stub is inflated, so the buttons and labels it tints can be
		// found.
		applyThemeColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// bindPending blocks a second bind while the first one waits for onServiceConnected;
		// onStop unbinds when either flag is set.
		if (serviceBound == false && bindPending == false) {
			bindPending = true;

			Intent startServiceIntent = new Intent(
					"com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this,
					AudioService.class);
			startServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
					0);

			bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		// The cache service is bound on every onStart, so onStop always unbinds it.
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

		// Each receiver is registered with LocalBroadcastManager only while its field is null, so
		// it receives only broadcasts sent inside this process, and a repeated onStart without
		// onStop does not register it twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dalvitix.dev3.englishaudiobible.Audio114165.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.dalvitix.dev3.englishaudiobible.Audio114165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.dalvitix.dev3.englishaudiobible.Audio114165.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.dalvitix.dev3.englishaudiobible.Audio114165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114165.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}

		// Before the audio service connects, this shows the idle no-track state.
		refreshPlayerState();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When the screen comes back, a list the manager left EXPANDED is expanded again, and a
		// SAVED one is reloaded with the 24-hour limit.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio114165_PlaylistManager
					.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000;

				loadPlaylist(maxAge);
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
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the first fully visible row, which refreshAdapter scrolls back to.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadAd(this, adLayout);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is saving or expanding, so a second request is not
		// queued behind one still running; expansion saves afterwards by itself.
		if (playlistExpandable) {
			if (Audio114165_PlaylistManager
					.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}

		// The scan is cancelled before the cache service is unbound, so the loop stops between
		// tracks.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		unbindService(cacheConnection);
		cacheServiceBound = false;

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

		// Cleared so these views are looked up again on the next start; a null trackTitleView also
		// makes refreshPlayerState write the now-playing text again.
		trackTitleView = null;
		seekBar = null;

		endRefresh();
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here and cleared in onPause.
		retainingInstance = true;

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

		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// last stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The list goes through the manager's static slot and is set before startService, so the
	 * manager can read it when it handles SAVE and write it to Audio114165_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.dalvitix.dev3.englishaudiobible.Audio114165.PlaylistManager.action.SAVE", null, this,
				Audio114165_PlaylistManager.class);
		intent.putExtra(
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
				"Audio114165_playlist.json");

		Audio114165_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * A builder with no tracks added is staged as the current playlist, and the resource array ids
	 * go in the extras, so the manager can fill it in, save it afterwards and broadcast
	 * PLAYLIST_EXPANDED. beginRefresh opens the refresh action until endRefresh.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.dalvitix.dev3.englishaudiobible.Audio114165.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio114165_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio114165/playlist_254216_214224_114165";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Audio114165_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio114165_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio114165_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio114165_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio114165_track_types);

		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
				"Audio114165_playlist.json");

		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		beginRefresh();
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only hand it the new list.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio114165);

			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the last saved list position
		startPlaylistCacheTask();
		// getPreferences is private to this activity and holds listIndex, separate from the shared
		// file returned by getPrefs.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start the requested track, or the first one if asked to
		if (playlist != null && audioService != null) {
			// Same rule as onServiceConnected: the requested track, or else the first track when
			// playFirstOnConnect is set, starts only when the service is stopped or paused on
			// another list. The flags are cleared afterwards.
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isActivePlaylist = playlist.isSameAs(servicePlaylist);

				if (audioService.isStopped()
						|| (audioService.isPaused() && !isActivePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				playFirstOnConnect = false;
			} else {
				if (playFirstOnConnect == false) {
					return;
				}

				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isActivePlaylist = playlist.isSameAs(servicePlaylist);

				if (audioService.isStopped()
						|| (audioService.isPaused() && !isActivePlaylist)) {
					playTrack(0);
				}

				playFirstOnConnect = false;
			}
		}
	}

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		eventName();
		getString(R.string.Audio114165_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio114165");
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The index moves even when the adapter has no item there and the method returns
			// without playing.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : adapter.getItem(position);

		if (item == null) {
			return;
		} else {
			if (audioService != null) {
				// The service gets the whole list and a play intent with TRACK_INDEX, so it
				// resolves the track itself. If the service is bound but the binding flag is off,
				// bindService with the same intent sets bindPending, and the connection callback
				// then updates the controls.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				Intent service = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				service.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
				startService(service);

				// Clearing the title view makes refreshPlayerState overwrite the status with the
				// service's now-playing text.
				trackTitleView = null;

				if (serviceBound == false) {
					bindPending = true;
					bindService(service, audioConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerState();
				}
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The mode is applied to the service, the playlist and the indicator, then stored as
	 * REPEAT_MODE with commit, which writes synchronously. A non-empty statusText is shown as a
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getPrefs();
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

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String statusText) {
		Playlist localPlaylist = null;

		if (playlist != null) {
			localPlaylist = playlist;
			localPlaylist.shuffleMode = shuffleMode;

			// Choosing SHUFFLE reshuffles the local list every time; choosing SEQUENTIAL only
			// changes the flag.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				localPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// The service's list is shuffled only when there is no local list or its order differs
			// from the local one, so two lists already in the same order are not shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (localPlaylist == null || !servicePlaylist
						.hasSameOrder(localPlaylist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getPrefs();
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

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences settings = getPrefs();
		Playlist.RepeatMode mode = null;
		if (settings != null) {
			// valueOf never returns null and throws for an unknown stored name, so the fallback
			// below runs only when getPrefs returns null. The stored default is OFF.
			mode = Playlist.RepeatMode.valueOf(settings.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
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

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences settings = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (settings != null) {
			// Same rule as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
			mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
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

	/**
	 * Asks the manager to read Audio114165_playlist.json with the given age limit in milliseconds;
	 * the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.dalvitix.dev3.englishaudiobible.Audio114165.PlaylistManager.action.LOAD", null, this,
				Audio114165_PlaylistManager.class);
		intent.putExtra(
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
				"Audio114165_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(intent);
	}

	private void savePlaylistState() {
		// Save the index of the top most visible track for later so that it can
		// be restored when opening the playlist.
		if (layoutManager != null) {
			// NO_POSITION, meaning no row is fully visible, is stored as 0. The playback state and
			// current index are stored only when a playlist exists.
			int firstRow = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstRow == RecyclerView.NO_POSITION) {
				firstRow = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstRow);

					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**********************************************************************
	 * Options menu methods
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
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

		// The refresh item is kept only for expandable lists. If a refresh began before the menu
		// existed, the action opens now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				beginRefresh();
			}
		} else {
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Radio items are checked from the stored modes, not from either playlist.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();

			if (subMenu != null) {
				MenuItem item = subMenu
						.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();

			if (subMenu != null) {
				int menuId = 0;

				switch (getRepeatMode()) {
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					menuId = R.id.repeat_mode_off;
					break;
				}

				MenuItem item = subMenu.findItem(menuId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			int length = Toast.LENGTH_LONG;
			Toast.makeText(this, R.string.no_current_track, length).show();
			}

			break;
		case R.id.refresh:
			// The list position is saved before expanding, so refreshAdapter can restore it when
			// the expanded list arrives.
			savePlaylistState();
			
			expandPlaylist();

			eventName();
			getString(R.string.Audio114165_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio114165");
			Analytics.trackEvent("Audio", "Refresh", null);

			break;
		case R.id.share: {
			String shareText = "";

			// The service's now-playing text is used first, with the track URI appended for remote
			// tracks. Without a service track the playlist's current item is used, and if that
			// still gives no text, a label for selectedIndex.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();

				if (nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to,
							nowPlayingText);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildShareText(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						TrackLabels.getLabel(this, selectedIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		// handled stays false for both shuffle items, so after the mode is set the item is also
		// passed to super.onOptionsItemSelected.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			break;
		default:
			handled = false;
			break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the bound service holds a playlist that isSameAs the one shown here.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist
				.isSameAs(audioService.getPlaylist());
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each item's id is the track position, read back in onContextItemSelected. Groups used
		// here: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item appears only on devices with telephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			PlaylistAdapter.addCacheMenuItems(menu, position, item, audioCacheService, audioService, isPlaylistActive() && playlist.isCurrentIndex(position));

			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the track position; -1 goes to the superclass.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupID = menuItem.getGroupId();
		switch (groupID) {
		case 6:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);

				if (item != null) {
					item.type.isLiveStream();
					pendingItem = item;
					// pendingItem must be set before showDialog(3), because onPrepareDialog for
					// the progress dialog reads it to start the fetch.
					showDialog(3);
				}
			}

			return true;
		case 1:
			if (ringtoneEnabled) {
				// The write-settings grant is needed first. If missing, the system settings page
				// is opened, and onActivityResult continues with the storage permission.
				if (canWriteSettings()) {
					ensureStoragePermission(1, index);
				} else {
					ensureWriteSettingsPermission(1, index);
				}
			}

			return true;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(2, index);
				} else {
					ensureWriteSettingsPermission(2, index);
				}
			}

			return true;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(3, index);
				} else {
					ensureWriteSettingsPermission(3, index);
				}
			}

			return true;
		case 4: {
			Intent intent = null;

			if (shareEnabled) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);

					if (item != null) {
						String shareText = buildShareText(item);

						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									TrackLabels.getLabel(this, selectedIndex));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						int length = Toast.LENGTH_LONG;
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								length).show();
					}
				} else {
					int length = Toast.LENGTH_LONG;
					Toast.makeText(this, R.string.error_no_playlist, length)
							.show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}

			return true;
		}
		case 11: {
			// Download the track, then play it
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);

				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes.next().
					// PendingIntents that differ only in extras are matched to the same one, and
					// without FLAG_UPDATE_CURRENT it keeps its old extras. A second download would then play with the
					// first one's track index.
					int requestCode = RequestCodes.next();
					// The extras carry the track index, playlist id, manager action prefix, title,
					// and a PendingIntent that loads this screen's saved playlist file, so
					// whatever receives the play intent after the download can find the track.
					Playlist currentPlaylist = playlist;
					String title = item.title;

					Intent playAfterDownloadIntent = new Intent(
							"com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
							null, this, AudioService.class);
					playAfterDownloadIntent.putExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
					playAfterDownloadIntent.putExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playAfterDownloadIntent.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playAfterDownloadIntent.putExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
							Audio114165_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playAfterDownloadIntent.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
					}

					Intent loadPlaylistIntent = Audio114165_PlaylistManager
							.createLoadIntent(this, "Audio114165_playlist.json");
					playAfterDownloadIntent.putExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(),
									loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));

					PendingIntent playAfterIntent = PendingIntent.getService(
							this, requestCode, playAfterDownloadIntent, PendingIntent.FLAG_IMMUTABLE);
					if (playAfterIntent != null) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with the same URI, AUTOPLAY and play intent starts it.
						if (audioCacheService != null) {
							audioCacheService.startDownload(item.uri, false,
									true, playAfterIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
									item.uri);
							downloadIntent.putExtra(
									"com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra(
									"com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
									playAfterIntent);

							startService(downloadIntent);
						}

						eventName();
						getString(R.string.Audio114165_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio114165");
					} else {
						int length = Toast.LENGTH_LONG;
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								length).show();
					}
				}
			}

			return true;
		}
		case 12: {
			// Download the track for offline use
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);

				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Same split as the download-and-play case, without AUTOPLAY, so the track is
					// only stored.
					if (audioCacheService != null) {
						audioCacheService.download(item.uri, false);
					} else {
						Intent downloadIntent = new Intent(
								"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
								item.uri);
						downloadIntent.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY",
								false);

						startService(downloadIntent);
					}
				}
			}

			return true;
		}
		case 13: {
			// Cancel a running download
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(index);

				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}

			return true;
		}
		case 14:
		case 15:
			playTrack(index);

			eventName();
			getString(R.string.Audio114165_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio114165");

			return true;
		case 16:
			// Pause (16) and stop (17) act only when this track is the current one in the active
			// playlist; for other rows nothing is sent.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}

			return true;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}

			return true;
		case 18: {
			// Rewind the track to its start
			if (audioService != null && playlist != null) {
				boolean updated = false;

				// For the playing track the service seeks to 0 and the saved progress is reset as
				// well. For any other track only the saved progress is reset, which needs the
				// cache service; the list is redrawn when either happened.
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
					}

					updated = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(index), 0);

					updated = true;
				}

				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			return true;
		}
		case 19: {
			// Delete the track from the cache
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);

				if (item != null) {
					// A bound cache service deletes directly; otherwise a DELETE intent for the
					// URI starts the service.
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(item.uri);
					} else {
						Intent deleteIntent = new Intent(
								"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
								item.uri);

						startService(deleteIntent);
					}
				}
			}

			return true;
		}
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * The code and index are stored first, because the system reply goes to
	 * onRequestPermissionsResult, which reads pendingItemIndex. If storage is already granted, the
	 * sound is set at once and both fields go back to -1.
	 */
	private void ensureStoragePermission(int code, int index) {
		permissionRequestCode = code;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a confirm dialog comes first; OK requests the
			// permission with the stored code, and Cancel, dismiss or any other button clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio114165.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									pendingItemIndex = -1;
									break;
								default:
									permissionRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								permissionRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						code);
			}
		} else {
			switch (code) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; the which argument tells them apart.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the same numbers as the context-menu groups; other codes go to
		// the superclass. The pending fields are cleared for every code, granted or not.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	private void ensureWriteSettingsPermission(final int code, final int index) {
		permissionRequestCode = code;
		pendingItemIndex = index;

		// OK opens the system page for this package's write-settings grant; the answer comes back
		// in onActivityResult under REQUEST_SOUND_SETTINGS.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.dalvitix.dev3.englishaudiobible"));
							startActivityForResult(intent, REQUEST_SOUND_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingItemIndex = -1;
							break;
						default:
							permissionRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		boolean result = true;

		// Before Android M (API 23) the grant is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		// Clearing infoTask and pendingItem marks the fetch as finished, so a later rotation does
		// not start it again. The UI work is posted to handler, created with the activity on its
		// thread, so this can be called from a background callback.
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// With no metadata, or the empty() instance itself, there is no Shoutcast
					// section. Otherwise a song title is appended after two line breaks, for
					// example "Track", a blank line, then "Song".
					if (metadata == null || metadata == ShoutcastMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						StringBuilder builder = new StringBuilder();
						// A non-zero status shows the online label; the listener counts and
						// bitrate follow, one per line.
						builder.append(getString(metadata.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_peak_listeners,
								metadata.peakListeners));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_max_listeners,
								metadata.maxListeners));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_bitrate,
								metadata.bitrate));

						trackInfoShoutcast = builder.toString();
					}

					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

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
	 * True for any non-null URI other than lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Dialog 2 is created once and reused; its view is kept in trackInfoView so
		// onPrepareDialog can fill it on every show.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;

			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// removeDialog(3) drops the cached progress dialog, so the next showDialog(3)
					// creates a new one.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;

						removeDialog(3);
					}
				}
			});
			}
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

		// Each section is shown only when its text is non-empty; otherwise its heading, divider
		// line and text are all set to GONE.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = null;
				View line = null;

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView
						.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView
						.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog is laid out,
							// restoring the offset saved across rotation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0,
											trackInfoScrollY);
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Preparing the progress dialog starts the fetch, so a dialog restored after rotation
			// fetches again for the saved pendingItem. A null item posts the failure task instead.
			final AudioItem item = pendingItem;

			if (item == null) {
				if (handler != null) {
					handler.post(new Audio114165TrackInfoFailedTask(this));
				}

				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			} else {
				// A live stream is fetched with MetadataFetchTask unless its URI equals
				// lastBadHtml; in that case the info is shown at once with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						MetadataFetchTask task = new MetadataFetchTask(
								new Audio114165TrackDownloadListener(this, item));

						infoTask = task;

						String tracks[] = new String[1];
						tracks[0] = item.uri;

						task.execute(tracks);
					} else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else {
					// Get the track info
					pendingItem = item;
					MetadataCallback listener = new Audio114165TrackInfoCallback(this, item);

					if (item.isAsset()) {
						// Get info for asset
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;

						String url = item.uri;

						// Asset URIs are relative to the playlist folder when one is set; for
						// example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
						if (playlist == null || playlist.folder == null
								|| "".equals(playlist.folder)) {
							url = item.uri;
						} else {
							url = playlist.folder + "/" + url;
						}

						try {
							AssetFileDescriptor fd = getAssets().openFd(url);

							AssetFileDescriptor files[] = new AssetFileDescriptor[1];
							files[0] = fd;

							task.execute(files);
						} catch (IOException e) {
							e.printStackTrace();

							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Audio114165TrackInfoErrorTask(this, item));
							}
						}
					} else {
						// Get info for remote file
						RemoteInfoTask task = new RemoteInfoTask(listener);
						infoTask = task;

						String files[] = new String[1];
						files[0] = item.uri;

						task.execute(files);
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SOUND_SETTINGS:
			if (canWriteSettings()) {
				// After the settings page, a granted write-settings permission goes on to the
				// storage step for the stored request; a refused one clears it.
				if (permissionRequestCode != -1 && pendingItemIndex != -1) {
					ensureStoragePermission(permissionRequestCode, pendingItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing telephony manager counts as having telephony; PHONE_TYPE_NONE means no
		// telephony.
		return (telephonyManager == null || telephonyManager
				.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setRingtone(int index, int type) {
		String externalStorageState = Environment.getExternalStorageState();

		// External storage must be mounted, the index valid, and the track not a live stream.
		// Telephony is required only for the ringtone type. The item, folder and type go to
		// SetRingtoneService, whose results are broadcast to SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream() == false) {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent ringtoneIntent = new Intent(this,
									SetRingtoneService.class);
							ringtoneIntent.putExtra(
									"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM",
									item);
							ringtoneIntent.putExtra(
									"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							ringtoneIntent.putExtra(
									"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE",
									type);

							startService(ringtoneIntent);
						} else {
							int length = Toast.LENGTH_LONG;
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									length).show();
						}
					} else {
						int length = Toast.LENGTH_LONG;
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getTypeLabel(type)), length)
								.show();
					}
				} else {
					int length = Toast.LENGTH_LONG;
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							length).show();
				}
			} else {
				int length = Toast.LENGTH_LONG;
				Toast.makeText(this, R.string.error_no_playlist, length).show();
			}
		} else {
			int length = Toast.LENGTH_LONG;
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)), length).show();
		}
	}

	private String getTypeLabel(int type) {
		String typeStr = "";

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeStr = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeStr = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeStr = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types used by the context menu have labels; any other
			// value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeStr;
	}

	private String buildShareText(AudioItem item) {
		String shareText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = !(artist == null || artist.length() == 0);
				boolean hasAlbum = !(album == null || album.length() == 0);
				boolean hasYear = !(year == null || year.length() == 0);

				// Present fields are joined in the order artist, album, year; for example title
				// "Psalm 23", artist "Reader" and year "2010" give "Psalm 23 (Reader, 2010)". A
				// remote item has its URI appended after a space.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";

					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}

						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}

					title = details + ")";
				}

				shareText = title;

				if (item.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += item.uri;
				}
			} else {
				// With no title the URI is used, or an empty string when the URI is empty or null;
				// in every case the text is wrapped in the listening_to string.
				shareText = item.uri;

				if (shareText == null || shareText.length() == 0) {
					shareText = "";
				} else {
					shareText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, shareText);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		switch (v.getId()) {
		case R.id.play:
			if (audioService != null) {
				// Play hands the service this list and the playlist's current index, or 0 when
				// there is no list.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent startService = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				startService.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
						playlist == null ? 0 : playlist.getCurrentIndex());
				startService.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				startService(startService);

				eventName();
				getString(R.string.Audio114165_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio114165");

				return;
			}

			break;
		case R.id.pause:
			if (audioService != null) {
				Intent pauseService = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(pauseService);

				return;
			}

			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopService = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopService);

				return;
			}

			break;
		case R.id.prev:
			// With the active playlist, previous and next go through the service. Otherwise only
			// the local index moves and the rows are redrawn, without starting playback.
			if (isPlaylistActive()) {
				Intent prevService = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(prevService);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					int length = Toast.LENGTH_LONG;
					Toast.makeText(this, R.string.error_no_playlist, length)
							.show();
				}
			}

			break;
		case R.id.next:
			if (isPlaylistActive()) {
				Intent nextService = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextService);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					int length = Toast.LENGTH_LONG;
					Toast.makeText(this, R.string.error_no_playlist, length)
							.show();
				}
			}

			break;
		case R.id.indicator_shuffle:
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}

			break;
		case R.id.indicator_repeat: {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to
			// OFF.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			}
			break;
		default:
			break;
		}
	}
	
	private void beginRefresh() {
		// Opens the refresh action if the menu item exists; otherwise remembers to open it when
		// onCreateOptionsMenu runs.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void endRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private void refreshPlayerState() {
		// The seek bar is looked up again on every call, because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Without an active playlist everything is reset to zero and the no-track label, and
			// the rows are redrawn.
			if (audioService == null || isPlaylistActive() == false) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setStatusText(getString(R.string.no_track));

				resetBlink();

				final RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The status is taken from the service when the title view was cleared, when
					// there is no status yet, or when it shows the no-track label; otherwise the
					// current label text is kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setStatusText(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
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
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only moves made by the user seek, and only on the active playlist; the
						// time label follows the drag in any case.
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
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
			}
		}
	}

	// Hands the loaded playlist to the audio service, keeping the service's
	// current track selected when both describe the same playlist
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// The match test uses the field playlist, which both callers have already set to
				// newPlaylist. A service holding a list that is not isSameAs the new one returns
				// early, without handing it over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is kept when it still points at the service's current
					// item. Otherwise the item is looked up in the new list, first with indexOf
					// and then by URI, and the index is applied only when valid. For example, if
					// the current item now sits at 4 in the new list, index 4 becomes current.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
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

				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button replaces play only while playing on the active playlist.
		boolean showPause = isPlaying ? isPlaylistActive() : false;

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode
) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// SHUFFLE keeps the current drawable and tints it with the accent colour; SEQUENTIAL
			// and any other value show the shuffle icon in the secondary colour.
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS get the accent tint,
			// OFF the secondary one.
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.
						getAttrColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String text) {
		if (text == null || text.length() == 0) {
			return;
		}

		// One toast is reused, so quick taps on the indicators replace its text instead of
		// queueing new toasts.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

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

	private void setStatusText(String text) {
		// The text is stored even when the view is missing, so it can be saved with the instance
		// state and compared in the receivers.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void resetBlink() {
		// Stops the timer and leaves the time label visible, so it isn't left hidden partway
		// through a blink; nothing happens before the label has been looked up.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
