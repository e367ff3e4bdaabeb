/*
 * Runs the player screen for one playlist built from resource arrays, controlling a bound
 * AudioService for playback and an AudioCacheService for downloads. onStart binds both services
 * and registers three local receivers, and onStop saves, cancels the cache scan, unbinds and
 * unregisters, so each pairing stays within one visible period. An expandable playlist travels
 * through Audio113954_PlaylistManager: a static slot holds the playlist, LOAD, EXPAND and SAVE
 * intents start work, and broadcasts report back. Track info is fetched when dialog 3 is prepared
 * and shown in dialog 2.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Player screen for one fixed playlist. It binds to AudioService for playback and mirrors its
 * state through local broadcasts. It keeps the playlist in step with Audio113954_PlaylistManager,
 * which loads, expands and saves it off the UI thread.
 */
public class Audio113954 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	@Override
	protected final boolean isRootActivity() {
		return false;
	}
	/**
	 * Receives playback broadcasts from AudioService. It is registered in onStart and unregistered
	 * in onStop, so it only runs while the screen is visible.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The isPlayingPlaylist check below runs for every action, so ERROR and
			// NOW_PLAYING_TEXT_CHANGED are also ignored while the service holds another playlist.
			// TRACK_CHANGED is in the filter registered in onStart but matches none of the
			// branches, so it changes nothing.
			String action = intent.getAction();

			// The service may be playing another playlist. Its state, position and title must then
			// not overwrite this screen's controls.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				AudioService.PlaybackState state;
				String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws on a null or unknown name, so every STATE_CHANGED sender
				// must put a valid PlaybackState name in the STATE extra.
				state = AudioService.PlaybackState.valueOf(stateName);
				// Paused starts titleBlinker, so the elapsed time flashes. Playing, Stopped and
				// Preparing call startTitleBlink, which stops the flashing and leaves the time
				// visible.
				switch (state) {
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) titleBlinker.start();
						break;
					case Playing:
						// updatePlayerUi runs first, so the seek bar range, title and progress
						// loop are set before the buttons switch to pause.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					case Stopped:
						// onStop clears the cached seekBar, so it is looked up again on the first
						// Stopped broadcast after a restart.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();
						// Once playback stops, a real track title is blanked, but the "no track"
						// text stays as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						// While preparing, the title comes straight from the service, because no
						// NOW_PLAYING_TEXT_CHANGED has arrived yet for the new track.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					default:
						break;
				}

				// Redraws every row so the adapter can move its playing/paused marker to the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				int position;

				// Position updates are dropped while seekBar is null (after onStop, or before
				// updatePlayerUi has run).
				if (seekBar != null) {
					// The value is in the seek bar's units, because updatePlayerUi set the bar's
					// maximum to the service duration.
					position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows "no track". A non-empty text arriving while
				// stopped is blanked, unless "no track" is already showing, so a stopped player
				// does not show a stale title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				// A missing message leaves the current title and statusText unchanged.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Reacts to the asynchronous results of the LOAD, EXPAND and SAVE requests sent to
	 * Audio113954_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio113954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist newPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				// Computed from the old playlist before it is replaced. The service is only handed
				// the new playlist if it had none or was playing this one.
				boolean syncServicePlaylist = false;
				if (audioService != null) {
					syncServicePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				}
				// Repeat and shuffle come from the saved preferences and are put back onto the
				// loaded playlist, so the user's last choice wins over whatever the stored
				// playlist carried.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// The loaded playlist is taken from the manager's static slot, not from the
				// broadcast intent, so the slot must hold it when PLAYLIST_LOADED arrives.
				newPlaylist = Audio113954_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Called after the field is replaced, so inside syncServiceWithPlaylist
					// this.playlist and its argument are the same object.
					syncServiceWithPlaylist(playlist);

					// refreshAdapter rebinds the list, restarts the cache scan and may autoplay
					// autoPlayTrack now that a playlist exists.
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded copy is written back right away, which marks the manager's copy
					// as saved for the isSaved check in onStop.
					savePlaylist();

					// syncServicePlaylist can only be true when audioService was non-null above,
					// so this dereference is covered.
					if (syncServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					// A reload while this playlist is paused in the service restarts the
					// elapsed-time blink, as onServiceConnected does.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist, or one older than the requested age: rebuild it from the
				// resource arrays instead.
				expandPlaylist();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Follows the PLAYLIST_LOADED steps, but neither refreshes the player controls nor
				// restarts the pause blink. It always ends by stopping the refresh spinner.
				Playlist newPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				boolean syncServicePlaylist = false;
				if (audioService != null) {
					syncServicePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				newPlaylist = Audio113954_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServiceWithPlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// No savePlaylist here: expandPlaylist asks the manager to save after
					// expanding.
					if (syncServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh spinner is stopped even when no playlist came back, so it cannot
				// keep spinning.
				clearRefreshing();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113954.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws unless the STATUS extra names a PlaylistStatus constant. A
					// missing extra skips the switch entirely.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						// Only an expansion failure ends a refresh. Save and load errors leave the
						// spinner as it is.
						case ERROR_EXPANDING:
							clearRefreshing();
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
	 * Reconciles the cache service's per-track records with the files on disk and with the current
	 * playback state. It returns Boolean.TRUE when any record changed, so the list needs a redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute(). doInBackground dereferences it without a null check.
		 */
		Audio113954 activity;

		@Override
		protected final void onPostExecute(Object value) {
			// A cancelled task never touches the list. onStop cancels it before the views go away.
			Boolean bool = (Boolean) value;
			if (isCancelled()) {
				return;
			}

			// doInBackground always returns a Boolean, so the unboxing here never meets null. Only
			// a TRUE result redraws, and a missing recyclerView skips the redraw.
			if (bool && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] values) {
			// Only tracks with a record in the cache service have their download marks rewritten.
			// The current track's playback mark is written further down even when it has no
			// record.
			boolean changed = false;
			Playlist playlist = activity.playlist;

			// Without a playlist or a bound cache service there is nothing to reconcile, so the
			// result is "unchanged".
			if (playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
				return Boolean.valueOf(changed);
			}

			// Both settings are read once per scan, so a change made during a scan applies from
			// the next one.
			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean deleteCompleted = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				// When the service holds another playlist, currentItem is AudioItem.empty(), and
				// the playback-mark branch further down is skipped because playingService is
				// false.
				boolean playingService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentItem = playingService ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int itemCount = activity.playlist.size();
				// isCancelled is tested before each track, so a cancel from onStop or from a newer
				// scan stops the loop. Records already rewritten stay rewritten.
				for (int i = 0; i < itemCount && !isCancelled(); i++) {
					AudioItem track = activity.playlist.getItem(i);
					if (track == null)
						continue;

					String fileUri = track.uri;
					boolean isCurrentTrack = track.isSameAs(currentItem);
					if (activity.audioCacheService.hasEntry(fileUri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
						// A "downloaded" mark survives only while caching is enabled and the file
						// still exists. Otherwise it is cleared so the row stops offering offline
						// playback.
						if (cacheItem.cached) {
							if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
								activity.audioCacheService.setInCache(fileUri, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
								activity.audioCacheService.setInCache(fileUri, true);
							} else {
								activity.audioCacheService.setState(fileUri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}

						CacheItem.CacheState cacheState = cacheItem.state;

						// Queued downloads are started here only when the queue setting is on.
						// Live and non-downloadable items are never downloaded.
						if (deleteCompleted && cacheState == CacheItem.CacheState.QUEUED) {
							if (track.isDownloadable() && !track.type.isLiveStream()) {
								activity.audioCacheService.download(track.uri, false);
							}
						} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
							if (!playingService || !isCurrentTrack) {
								activity.audioCacheService.setState(fileUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// The current track's mark is copied from the live service state.
					if (playingService && isCurrentTrack) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setState(fileUri, CacheItem.CacheState.STREAMING);
							} else {
								activity.audioCacheService.setState(fileUri, CacheItem.CacheState.PLAYING);
							}
						} else {
							// Neither playing nor paused (for example preparing): the mark is left
							// alone and the row does not count as changed.
							if (!activity.audioService.isPaused()) {
								continue;
							}
							activity.audioCacheService.setState(fileUri, CacheItem.CacheState.PAUSED);
						}
						// Every state written for the current track counts as a change, even when
						// it equals the previous one. The list therefore redraws after each scan
						// while this playlist plays or is paused.
						changed = true;
					}
				}
			} else {
				// Without AudioService only the download marks can be checked. Playback marks are
				// left as they are.
				int itemCount = activity.playlist.size();
				for (int i = 0; i < itemCount && !isCancelled(); i++) {
					AudioItem track = activity.playlist.getItem(i);
					if (track == null)
						continue;

					String fileUri = track.uri;
					if (activity.audioCacheService.hasEntry(fileUri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
						// A cached record whose file still exists needs nothing, and is skipped
						// without marking a change.
						if (cacheItem.cached) {
							if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
								continue;
							}
							activity.audioCacheService.setInCache(fileUri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							// Marked as downloaded: keep the mark only while the cached file exists
							if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
								activity.audioCacheService.setInCache(fileUri, true);
							} else {
								activity.audioCacheService.setState(fileUri, CacheItem.CacheState.NONE);
							}
						}
						// Reached only after one of the rewrites above, because every no-change
						// case has already continued.
						changed = true;
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}
	@Override
	protected final boolean isHelperEnabled() {
		return activityHelper.isEnabled(this, "none");
	}
	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio113954_activity_title);
	}
	@Override
	protected final String getActivityType() {
		return "Audio";
	}
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Sets up the views, restores saved state and obtains a playlist. Order matters: the broadcast
	 * manager must exist before onStart registers receivers, and recyclerView and layoutManager
	 * must be ready before any path reaches refreshAdapter. The services are not bound yet, so any
	 * autoplay waits for onServiceConnected.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		View musicControlsView = null;
		ViewStub viewStub = null;
		boolean showTrackInfo;

		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio113954_activity_title);

		viewStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is inflated once here.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the inflated layout's root declares rather than overriding
			// it. applyControlColors looks the controls up by R.id.music_controls.
			viewStub.setInflatedId(View.NO_ID);
			musicControlsView = viewStub.inflate();
			if (musicControlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// play and pause are kept in fields because updatePlayPauseButtons swaps their visibility.
		// The other buttons are only wired to onClick.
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
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
		if (imageButton2 != null) {
			imageButton2.setOnClickListener(this);
		}
		ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton3 != null) {
			imageButton3.setOnClickListener(this);
		}
		ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton4 != null) {
			imageButton4.setOnClickListener(this);
		}
		// recyclerView is used at once without a null check, so audio_main must contain
		// R.id.recycler.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		this.recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Restores the keys written by onSaveInstanceState: the track-info dialog fields, the
		// shown title and the refresh flags.
		if (bundle != null) {
			showTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showTrackInfo;
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingAudioItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A track-info request that was still running when the state was saved counts as
			// showing track info. It also forces an immediate playlist load below.
			if (this.pendingAudioItem != null) {
				showTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			showTrackInfo = false; // No bundle
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested. refreshAdapter and onServiceConnected consume this
			// index once and reset it to -1.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is sent. this.playlist
		// then stays null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast is handled.
		if (!Audio113954_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio113954_track_types, R.array.Audio113954_track_files);
			if (this.playlistExpandable) {
				// needRefreshAction keeps the refresh item in the options menu; only expandable
				// playlists get one.
				this.needRefreshAction = true;
				// Max age in milliseconds: 86400000 = 24 × 60 × 60 × 1000, one day. It is 0 while
				// track info is showing or pending.
				loadPlaylist(this.showingTrackInfo || showTrackInfo ? 0L : 86400000L);
			} else {
				// A playlist that does not need expanding is built synchronously from the resource
				// arrays, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio113954/playlist_254216_214224_113954";
				Playlist.PlaylistExpander expander2 = expander.addTracks(this, R.array.Audio113954_track_files, R.array.Audio113954_track_titles,
						R.array.Audio113954_track_descriptions, R.array.Audio113954_track_types);

				expander2.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander2.shuffleMode = getShuffleMode();
				expander2.repeatMode = getRepeatMode();
				// The activity class name becomes the playlist id, the same id expandPlaylist
				// uses, so both build paths give playlists the same id.
				expander2.id = getClass().getName();

				// In onCreate audioService is still null, so refreshAdapter only binds the list,
				// and autoplay waits for onServiceConnected.
				this.playlist = expander2.build();
				refreshAdapter();
			}
		} else {
			// After recreation the saved flags are kept. Only a fresh start recomputes them from
			// the resources.
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio113954_track_types, R.array.Audio113954_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// A manager job from before recreation may still be running, so the spinner is
			// restored.
			if (Audio113954_PlaylistManager.isExpanding(this)) {
				setRefreshing();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		applyToolbarColors(-1);

	}
	/**
	 * Sets activeColor from primaryColorId or the toolbar theme, and inactiveColor from the theme,
	 * then tints the controls. Play, pause, prev, next and the three texts take activeColor, while
	 * shuffle and repeat take inactiveColor. If -1 is passed and the theme has no toolbar_theme,
	 * activeColor keeps its previous value.
	 */
	private void applyToolbarColors(int primaryColorId) {
		int colorStyleResId;
		TextView textView;
		ImageView imageView;

		// -1 means: take the color from the toolbar theme
		if (primaryColorId == -1) {
			colorStyleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (colorStyleResId != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorStyleResId));
			}
		} else {
			this.activeColor = primaryColorId;
		}

		// Falls back to the active color when the theme has no toolbar_theme attribute.
		this.inactiveColor = this.activeColor;
		colorStyleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (colorStyleResId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, colorStyleResId), this.activeColor);
		}

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive color. updateShuffleIcon and updateRepeatIcon
		// switch them to active for the enabled modes.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
	}
	@Override
	protected final void applyColors(int i, int i2) {
		// -1 leaves the control background unchanged. The second color is passed through, where -1
		// again means "use the theme".
		if (i != -1) {
			this.backgroundColor = i;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.backgroundColor);
			}
		}
		applyToolbarColors(i2);
	}
	/**
	 * Binds AudioService and AudioCacheService and registers the three local receivers. onStop
	 * undoes each step, so the two methods must be changed together.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		// serviceBindRequested blocks a second bindService call in the gap before
		// onServiceConnected sets audioServiceBound.
		if (!(this.audioServiceBound || this.serviceBindRequested)) {
			this.serviceBindRequested = true;
			// The START action and the PLAYER_TYPE extra travel in the bind intent; a bind alone
			// does not deliver the intent to onStartCommand.
			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		// Once connected, cacheServiceConnection selects the cache files and starts the first
		// cache scan.
		bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created only when null. onStop unregisters it and sets it back to null,
		// so registrations stay paired.
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113954.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113954.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113954.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
		}
		// audioService is usually still null here, so this shows the idle state until
		// onServiceConnected calls it again.
		updatePlayerUi();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists can change outside the app. They are re-expanded or reloaded
		// (one-day max age) depending on what the manager last finished.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio113954_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// After an EXPANDED status the playlist is expanded again. After SAVED it is
				// loaded with a one-day max age, and any other status sends nothing.
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Persists list scroll position and playback index so refreshAdapter can restore them.
		super.onPause();
		savePreferences();
		this.retainingInstance = false;
	}
	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Saves the playlist only if the manager reports no saved copy, avoiding a redundant write
		// on every stop.
		if (this.playlistExpandable && !Audio113954_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The cache task reads activity fields off the UI thread, so it must not outlive the
		// visible screen.
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// serviceBindRequested counts too: bindService was called even if onServiceConnected has
		// not run yet, and that bind still has to be undone.
		if (this.audioServiceBound || this.serviceBindRequested) {
			unbindService(this.serviceConnection);
			this.audioServiceBound = false;
			this.serviceBindRequested = false;
		}
		// The cache connection is unbound with no flag check, which relies on onStart binding it
		// every time.
		unbindService(this.cacheServiceConnection);
		this.cacheBound = false;
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Dropped so the next lookup goes through findViewById again. A null trackTitleView also
		// makes updatePlayerUi rewrite the title.
		this.trackTitleView = null;
		this.seekBar = null;
		// clearRefreshing also clears startProgressWhenReady, so a menu rebuilt later does not
		// restart the spinner by itself.
		clearRefreshing();
	}
	@Override
	protected void onDestroy() {
		// The track-info fetch would otherwise call back into a destroyed activity.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingAudioItem = null;
		this.audioService = null;
		if (this.titleBlinker != null) {
			this.titleBlinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is being torn down for a configuration change. onPause resets it.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Writes what onCreate reads back. GettingTrackInfo is written only for a lookup still in
	 * progress, and onCreate treats its presence as showing track info.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingAudioItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingAudioItem);
		}
		// Bundle keys must match the ones read in onCreate exactly, including "LastBad7Html".
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read live only while the dialog is open. Otherwise the previously
		// restored value is saved again.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View sv = this.trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				this.trackInfoScrollY = sv.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Seeds the manager with an empty playlist, sends EXPAND and starts the refresh spinner. The
	 * answer arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both stop the
	 * spinner.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113954.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio113954_PlaylistManager.class);

		// The manager is seeded with an empty playlist that carries the path, modes and class
		// name. The service then fills it from the resource ids in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio113954/playlist_254216_214224_113954";

		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		// The seed goes into the static slot before the intent is sent, matching the order
		// savePlaylist uses.
		Audio113954_PlaylistManager.setCurrentPlaylist(expander.build());

		startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113954_track_files);
		startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113954_track_titles);
		startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113954_track_descriptions);
		startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113954_track_types);
		startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113954_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
		// call savePlaylist.
		startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(startIntent);
		setRefreshing();
	}


	/**
	 * Binds this.playlist to the list, restarts the cache scan, restores the saved scroll row and,
	 * once the service is bound, plays a requested track. It runs after every new playlist, both
	 * from onCreate and from the two manager broadcasts.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null)
			return;

		RecyclerView.Adapter adapter;
		SharedPreferences prefs;
		int listIndex;

		// The adapter is created once. Later calls only swap in the current playlist so scroll
		// state survives.
		adapter = this.recyclerView.getAdapter();
		if (adapter == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					this.playlist,
					R.layout.audio_list_row_audio113954));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		// A fresh scan runs each time, because the playlist it reads may just have been replaced.
		startPlaylistCacheTask();
		// These are the per-activity preferences written by savePreferences, not the shared file
		// from getPrefs.
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// savePreferences never stores -1 and the default here is 0, so scrollToPosition
			// always gets a non-negative row.
			listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			// Autoplay only takes over a stopped service, or one paused on a different playlist. A
			// track of this playlist that is already playing or paused is left alone.
			if (this.autoPlayTrack >= 0) {
				// Example: AutoPlayTrack 2 with the service paused on another playlist starts
				// track 2 here. With the service paused on this playlist nothing starts, yet the
				// request is still consumed.
				boolean classesMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !classesMatch)) {
					playTrack(this.autoPlayTrack);
				}
				// Reset even when nothing was started, so a later refresh or recreation never
				// replays the requested track.
				this.autoPlayTrack = -1;
				this.autoPlayPending = false;
			} else if (this.autoPlayPending) {
				boolean classesMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !classesMatch)) {
					playTrack(0);
				}
				this.autoPlayPending = false;
			}
		}
	}
	@Override
	public final void onTrackClicked(int trackIndex) {
		// Negative indexes (no adapter position) are ignored.
		if (trackIndex < 0)
			return;

		playTrack(trackIndex);
		getEventName();
		getString(R.string.Audio113954_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio113954");
	}
	/**
	 * Makes trackIndex current, gives the playlist to the service and sends its play action with
	 * TRACK_INDEX. Nothing is sent while the service is unbound or the adapter has no item at that
	 * index, although the playlist's current index has already moved.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			// The index is set before the service is handed the playlist, so the service sees the
			// chosen track as current.
			this.playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		// recyclerView must be non-null here. The item is taken from the adapter, so an index past
		// its end yields no item and nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			// startPosition 0 and auto-resume off are set before each play request, as on the
			// other play paths in this class.
			this.audioService.setAutoResume(false);
			Intent startPlayIntent =
					new Intent(this.audioService.getPlayAction(),
							null,
							this,
							this.audioService.getClass());
			startPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
			startService(startPlayIntent);
			// Forces updatePlayerUi to rewrite the title with the new track's text.
			this.trackTitleView = null;
			// startService alone keeps the service running. Binding again is needed so this screen
			// gets the audioService reference back.
			if (!this.audioServiceBound) {
				this.serviceBindRequested = true;
				bindService(startPlayIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}
	/**
	 * Connection for AudioService. The binder must be a ServiceBinder whose serviceRef holds the
	 * service, or the casts below fail.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Each bind delivers a fresh service reference. All UI is refreshed from it because
			// broadcasts sent before binding were missed.
			AudioService getService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			Audio113954.this.audioService = getService;
			Audio113954.this.audioServiceBound = true;
			Audio113954.this.updatePlayerUi();

			// If the service has this playlist paused, the elapsed time starts blinking at once.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// Nothing here runs without a playlist. An autoplay request then waits for
			// refreshAdapter, which runs once the manager delivers one.
			if (playlist != null && audioService != null) {
				Playlist currentPlayList = audioService.getPlaylist();
				// A service with no or empty playlist is given ours. A service already playing
				// this playlist keeps its own instance, and the screen adopts it so both share one
				// current index.
				if (currentPlayList == null || currentPlayList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSameAs(currentPlayList)) {
					playlist = currentPlayList;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(currentPlayList);
					}
				}
				// As in refreshAdapter, this autoplays only when the service is stopped or paused
				// on another playlist.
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
			// The mode icons are redrawn from the preferences once the service is known.
			Audio113954.this.updateShuffleIcon(Audio113954.this.getShuffleMode());
			Audio113954.this.updateRepeatIcon(Audio113954.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			Audio113954.this.audioServiceBound = false;
		}
	};
	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		if (this.audioCacheService != null) {
			if (this.cacheTask != null) {
				// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the
				// replaced scan never redraws the list.
				this.cacheTask.cancel(true);
			}
			this.cacheTask = new CacheSyncTask();
			this.cacheTask.activity = this;
			this.cacheTask.execute();
		}
	}
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			AudioCacheService getService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			// The cache uses a global index file plus one per playlist screen.
			Audio113954.this.audioCacheService = getService;
			Audio113954.this.cacheBound = true;
			Audio113954.this.audioCacheService.selectCache("audio_cache.dat");
			Audio113954.this.audioCacheService.loadForMerge("Audio113954_cache.dat");
			// This is the first scan after binding; earlier refreshAdapter calls skipped it while
			// audioCacheService was null.
			startPlaylistCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			Audio113954.this.cacheBound = false;
			Audio113954.this.pendingInfoTask = null;
		}
	};
	private static boolean firstLaunch = true;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Scroll offset of the track-info dialog. It survives recreation through the bundle,
	 * onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * Passed to TrackLabels.getLabel when a share text comes out empty; nothing in this class
	 * changes it from -1.
	 */
	int currentIndex = -1;
	/**
	 * Texts for dialog 2. showTrackInfo or the Audio113954TrackInfo helper classes fill them
	 * before showDialog(2), and onPrepareDialog reads them. An empty or null value hides that
	 * section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * These two carry a ringtone request across the permission dialog and the settings screen; -1
	 * in either means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Item whose track info is being fetched. It must be set before showDialog(3). showTrackInfo,
	 * the progress dialog's cancel and onDestroy clear it.
	 */
	AudioItem pendingAudioItem;
	/**
	 * The running track-info fetch, kept so the progress dialog's cancel and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * isNewHtml compares URIs with this value; a live stream whose URI equals it skips the
	 * metadata fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need the manager to expand them. It chooses between the
	 * manager path and a direct build in onCreate, and gates the manager calls in onRestart and
	 * onStop.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True while dialog 2 should be open. onPrepareDialog fills the view only while it is set, and
	 * the dialog's OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made before the options menu existed.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Null until the menu is built, and also null when the refresh item was removed. setRefreshing
	 * and clearRefreshing check it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * May be swapped for the service's own instance in onServiceConnected, so the screen and the
	 * service then share one object and one current index.
	 */
	private Playlist playlist;
	private TrackInfoLoader pendingInfoTask;
	private boolean serviceBindRequested = false;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * View references found lazily by their setters. onStop clears seekBar and trackTitleView so
	 * they are looked up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int backgroundColor;
	/**
	 * Tint colors used until applyToolbarColors resolves them from the theme or from applyColors.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean audioServiceBound = false;
	private AudioService audioService;
	/**
	 * These flags decide which context-menu entries appear; nothing in this class changes their
	 * starting values.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();
	private String statusText;
	private int rotation = -1;
	private int autoPlayTrack = -1;
	/**
	 * Toggles the elapsed-time view, not the title. Each tick flips blinkVisible, so the view
	 * shows and hides on alternate ticks.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio113954.this.currentTimeView != null) {
				if (Audio113954.this.blinkVisible) {
					Audio113954.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio113954.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio113954.this.blinkVisible = !Audio113954.this.blinkVisible;
			}
		}
	});
	/**
	 * Repeats once per second only while the service reports playing. A pause or stop ends the
	 * loop, and updatePlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio113954.this.audioService != null) {
				int pos;
				// After onStop clears seekBar, the next tick does nothing and posts no follow-up,
				// which ends the loop.
				if (Audio113954.this.seekBar != null) {
					pos = Audio113954.this.audioService.getCurrentPosition();
					// -1 means the position is unknown, so the time text shows 0:00.
					if (pos != -1) {
						Audio113954.this.seekBar.setProgress(pos);
						Audio113954.this.setCurrentTime(TimeFormatter.format(pos));
					} else {
						Audio113954.this.seekBar.setProgress(pos);
						Audio113954.this.setCurrentTime("0:00");
					}
					if (Audio113954.this.audioService.isPlaying()) {
						Audio113954.this.seekBar.postDelayed(Audio113954.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Hands a freshly loaded or expanded playlist to the service without losing the track it is
	 * on.
	 */
	private void syncServiceWithPlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service runs a playlist that is neither the current one nor the same as
				// the new one, nothing is changed and the service keeps playing its own.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// First try the index the service is at, then the item it is playing
					int curIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only while it still points at the playing
					// item. Otherwise the item is looked up in the new playlist, first as an item
					// and then by URI. Example: index 3 now holding another track → indexOf(item)
					// may give 5, and 5 becomes current.
					if (curIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(curIndex), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							curIndex = newPlaylist.indexOf(item);
							if (curIndex == -1) {
								curIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							curIndex = -1;
						}
					}
					// A lookup miss (-1) leaves the new playlist's current index unchanged.
					if (newPlaylist.isValidIndex(curIndex)) {
						newPlaylist.setCurrentIndex(curIndex);
					}
				}
				// The new playlist inherits the service's playback state, so list markers stay
				// correct after the swap.
				newPlaylist.playbackState = this.audioService.getState();
			}

			// Do this AFTER setting newPlaylist current track to match the current service track
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}
	/**
	 * False for a missing service or a null or empty name, so callers treat such records as not on
	 * disk.
	 */
	private boolean isCachedFilePresent(String filename) {
		// Every caller is inside CacheSyncTask.doInBackground, so these disk checks run off the UI
		// thread.
		return this.audioCacheService != null && filename != null && filename.length() > 0
				&& new File(filename).exists();
	}
	/**
	 * Applies repeatMode to the service, the screen's playlist, the icon and the REPEAT_MODE
	 * preference. Menu choices pass null and show no toast; the repeat button passes a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		// Stored in the shared preferences file under REPEAT_MODE. getRepeatMode reads it back on
		// every call, so the preference, not the playlist field, is the source of truth.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	/**
	 * Writes the mode onto both playlist copies, reshuffling for SHUFFLE. SEQUENTIAL only sets the
	 * field here, and the service gets no separate mode call.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist currentPlayList = null;
		if (this.audioService != null) {
			currentPlayList = this.audioService.getPlaylist();
		}
		if (currentPlayList != null) {
			currentPlayList.shuffleMode = shuffleMode;
			// The service copy is shuffled separately unless it is identical to the activity's
			// playlist, which was already shuffled above, so one list is never shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (this.playlist != null ? !currentPlayList.matches(this.playlist) : true)) {
				currentPlayList.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	/**
	 * Example: with nothing stored yet, the default name OFF is parsed, so the fallback chain is
	 * not reached while preferences exist.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode playerRepeatMode = null;
		if (prefs != null) {
			// valueOf throws if the stored text is not a RepeatMode name. The fallbacks below only
			// run when no preferences object is returned.
			playerRepeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		if (playerRepeatMode == null) {
			if (this.playlist != null) {
				playerRepeatMode = this.playlist.repeatMode;
			} else {
				if (this.audioService != null) {
					playerRepeatMode = this.audioService.getRepeatMode();
				} else {
					playerRepeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return playerRepeatMode;
	}
	/**
	 * Example: after setShuffleMode(SHUFFLE) stores SHUFFLE under PLAYLIST_MODE, this returns
	 * ShuffleMode.SHUFFLE on every later call.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode playerShuffleMode = null;
		if (prefs != null) {
			// Same rule as getRepeatMode: the stored name must be a ShuffleMode, and SEQUENTIAL is
			// the default.
			playerShuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playerShuffleMode == null) {
			if (this.playlist != null) {
				playerShuffleMode = this.playlist.shuffleMode;
			} else {
				if (this.audioService != null) {
					playerShuffleMode = this.audioService.getShuffleMode();
				} else {
					playerShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return playerShuffleMode;
	}
	private SharedPreferences getPrefs() {
		// A fixed file name, separate from the per-activity getPreferences file that holds
		// listIndex and currentTrack.
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Writes listIndex, playerState and currentTrack to the activity's own preferences;
	 * refreshAdapter reads listIndex back. Nothing is stored while layoutManager is null.
	 */
	private void savePreferences() {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		if (this.layoutManager != null) {
			// -1 (no row fully visible, or an empty list) is stored as 0, so restoring always
			// scrolls to a valid position.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			listIndex = listIndex != -1 ? listIndex : 0;

			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						// playlist.state must be non-null here because its name is written.
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuEnabled) {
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
		// The refresh item exists only for expandable playlists. A refresh started before the menu
		// was built sets startProgressWhenReady, and its spinner starts now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				setRefreshing();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}
	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens, so taps on
	 * the shuffle and repeat buttons show up there. Any shuffle mode but SEQUENTIAL checks
	 * shuffle_mode_on. Any repeat mode but ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int menuItemId = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					menuItemId = R.id.shuffle_mode_off;
				menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem menuItem2 = menu.findItem(R.id.repeat_mode);
		if (menuItem2 != null) {
			SubMenu subMenu = menuItem2.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId2 = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId2 = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId2 = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem3 = subMenu.findItem(menuItemId2);
				if (menuItem3 != null) {
					menuItem3.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.stop:
				retValue = true;
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case R.id.goto_current_track:
				// goto_current_track shows only this toast; the list is not scrolled.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retValue = true;
				break;
			case R.id.refresh:
				retValue = true;
				// The scroll row is saved before expanding, so refreshAdapter can restore it when
				// PLAYLIST_EXPANDED arrives.
				savePreferences();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio113954_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio113954");
				Analytics.trackEvent("Audio", "Refresh", null);
				break;
			case R.id.repeat_mode_off:
				// Repeat choices need a playlist. Without one, retValue stays false and the
				// superclass sees the item.
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					retValue = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retValue = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retValue = true;
				}
				break;
			case R.id.shuffle_mode_on:
				// Shuffle choices return false, so the superclass also sees the item.
				retValue = false;
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				retValue = false;
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.share: {
				retValue = true;
				String responseText = "";
				// An active service describes what it is playing, with the URI appended for URL
				// items. Otherwise the playlist's current track is described. If the text is
				// empty, a label from TrackLabels is used.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String audioItemTitle = this.audioService.getNowPlayingText();
					if (audioItemTitle != null && audioItemTitle.length() > 0 &&
							!audioItemTitle.equals(getString(R.string.no_track))) {
						responseText = getString(R.string.listening_to, audioItemTitle);
					}
					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (responseText.length() > 0)
							responseText += " ";
						responseText += audioItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					responseText = describeTrack(this.playlist.getCurrentItem());
				}
				// Example: no track in the service and a current index of -1 leave responseText
				// empty. The share text is then listening_to with the label for currentIndex.
				String shareMessage = responseText.length() == 0
						? getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentIndex))
						: responseText;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(shareIntent);
				break;
			}
			default:
				break;
		}
		// A handled item returns true without asking the superclass; every other item goes to it.
		return retValue || super.onOptionsItemSelected(item);
	}
	/**
	 * True only when the service is bound and holds a playlist that isSameAs this one. Most
	 * updates driven by the service check it first, so playback of another playlist never changes
	 * this screen.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null &&
				this.playlist.isSameAs(this.audioService.getPlaylist());
	}
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				// Group id encodes the action (Menu.NONE is 0, so groups are 1–6) and item id
				// carries the track position. onContextItemSelected decodes both.
				contextMenu.add(Menu.NONE + 6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with a phone radio.
			if (this.ringtoneAllowed && hasPhoneService()) {
				contextMenu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				contextMenu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				contextMenu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			// PlaylistAdapter adds the cache entries. The last argument is true only for the track
			// the service is on within this playlist.
			PlaylistAdapter.addCacheMenuItems(contextMenu, position, audioItem, this.audioCacheService, this.audioService, isPlayingPlaylist() && this.playlist.isCurrentIndex(position));
			if (this.shareAllowed) {
				contextMenu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Dispatches on the group id. Every known group returns true even when its conditions fail and
	 * nothing happens. Unknown groups and INVALID_POSITION go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateTrackContextMenu.
		int trackIndex = item.getItemId();
		if (trackIndex != ListView.INVALID_POSITION) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case Menu.NONE + 1:
					if (this.ringtoneAllowed) {
						// Write-settings permission is obtained first. Once it is granted, the
						// storage permission request follows, and setRingtone runs only after
						// both.
						if (canWriteSettings()) {
							requestStoragePermission(1, trackIndex);
						} else {
							requestSettingsPermission(1, trackIndex);
						}
					}
					break;
				case Menu.NONE + 2:
					if (this.notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(2, trackIndex);
						} else {
							requestSettingsPermission(2, trackIndex);
						}
					}
					break;
				case Menu.NONE + 3:
					if (this.alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(3, trackIndex);
						} else {
							requestSettingsPermission(3, trackIndex);
						}
					}
					break;
				case Menu.NONE + 4:
					if (this.shareAllowed) {
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(trackIndex);
							if (audioItem != null) {
								String shareMessage = describeTrack(audioItem);
								if (shareMessage.length() == 0) {
									shareMessage = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
				case (Menu.NONE + 6):
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// pendingAudioItem is set before showDialog(3) because onPrepareDialog
							// starts the fetch for it.
							this.pendingAudioItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					// Download, then play when the download is done
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// The play PendingIntent and the playlist-load PendingIntent get
							// different request codes. Otherwise the platform could treat them as
							// the same PendingIntent and replace one with the other.
							int requestCode = RequestCodes.next();
							Playlist currentPlayList = playlist;
							String itemTitle = audioItem.title;
							Intent playIntent = new Intent(
									"com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
									null, Audio113954.this, AudioService.class);
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

							if (currentPlayList != null) {
								playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
										currentPlayList.id);
							}
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
									Audio113954_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty()) {
								playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", itemTitle);
							}
							Intent loadIntent = Audio113954_PlaylistManager.createLoadIntent(this, "Audio113954_playlist.json");
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
							// FLAG_IMMUTABLE fixes the extras of each PendingIntent when it is
							// created.
							PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (service != null) {
								// With no bound cache service, the download is requested by intent
								// instead, carrying the same autoplay PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, service);
								} else {
									Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", service);
									startService(serviceIntent);
								}
								getEventName();
								getString(R.string.Audio113954_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio113954");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Download without playing
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false);
							} else {
								Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					this.playTrack(trackIndex);
					getEventName();
					getString(R.string.Audio113954_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio113954");
					break;
				case 15:
					this.playTrack(trackIndex);
					getEventName();
					getString(R.string.Audio113954_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio113954");
					break;
				case 16:
					// Pause and stop act only on the track the service is on in this playlist;
					// other rows are ignored.
					if (this.audioService != null && this.playlist != null
							&& this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(trackIndex)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null
							&& this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(trackIndex)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;
				case 18:
					// Rewind the track to its start
					if (this.audioService != null && this.playlist != null) {
						// Rewinds the current track through the service. For any other track, or
						// in addition to the service call, the saved cache position is reset to 0.
						// The list is redrawn only if something was reset.
						boolean changed = false;
						if (this.playlist.isSameAs(this.audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(trackIndex)) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Final step of the ringtone flow. With storage access already granted it calls setRingtone at
	 * once. Otherwise it asks for access, passing requestCode so onRequestPermissionsResult knows
	 * which type to set.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		// Remembered because the permission result arrives later without the track index. Every
		// exit path resets both back to -1.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new
						DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// One listener serves both buttons of showRationaleDialog, so
								// which tells OK from cancel.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Requests with pendingRequestCode so
										// onRequestPermissionsResult maps it to the same ringtone
										// type.
										ActivityCompat.requestPermissions(Audio113954.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;

									}
									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						};

				String promptText = getString(R.string.file_save_permission_request);

				showRationaleDialog(promptText, onClickListener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else { // Permission already granted
			// Request codes 1, 2 and 3 match the context menu groups and choose ringtone,
			// notification or alarm.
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
	 * Both buttons call okListener; closing the dialog by back press or an outside tap reaches
	 * cancelListener instead.
	 */
	private void showRationaleDialog(String promptText,
									 DialogInterface.OnClickListener okListener,
									 DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(promptText)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	/**
	 * Codes 1 to 3 finish a storage request with the remembered track, and a denied or empty
	 * result drops it. The pending fields are cleared for every code, including ones handed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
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

		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * Asks the user first. Only OK keeps the pending request, because every other way out of the
	 * dialog clears it before the settings screen could open.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener onClickListener = new
				DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
								// Request code 50 is handled in onActivityResult, which continues
								// with the storage permission step.
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

		String promptText = getString(R.string.write_settings_permission_request);

		showRationaleDialog(promptText, onClickListener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	private boolean canWriteSettings() {
		boolean canWriteSettings = false;

		// canWriteSettings needs >= API 23 to run
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			// Before API 23, apps need no runtime grant to write system settings, so the check
			// passes.
			canWriteSettings = true;
		}

		return canWriteSettings;
	}
	/**
	 * Last step of a live-stream lookup. It clears the pending task and item at once, then on the
	 * main thread fills the dialog-2 fields from the item and the result and opens dialog 2.
	 * Artist, album and year are always blanked on this path.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata trackResult) {
		this.pendingTask = null;
		this.pendingAudioItem = null;
		if (this.handler != null) {
			// Task callbacks may arrive off the main thread, so the dialog swap is posted to the
			// handler.
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					String statusText;
					Audio113954.this.removeDialog(3);
					// A real result adds its title under the item title, separated by a blank
					// line, plus a status block. An empty result shows only the item title.
					if (trackResult != null && trackResult != ShoutcastMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (trackResult.getSongTitle().length() > 0) {
							Audio113954.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
						} else {
							Audio113954.this.trackInfoTitle = audioItem.title;
						}
						// Non-zero status is shown as online.
						if (trackResult.status != 0) {
							statusText = getString(R.string.metadata_status_online);
						} else {
							statusText = getString(R.string.metadata_status_offline);
						}
						statusText += lineSeparator;
						// Example: currentListeners 5 and uniqueListeners 3 fill
						// metadata_current_listeners in that order, followed by a line separator.
						statusText += getString(R.string.metadata_current_listeners,
								Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners)) + lineSeparator;
						statusText += getString(R.string.metadata_peak_listeners, Integer.valueOf(trackResult.peakListeners)) + lineSeparator;
						statusText += getString(R.string.metadata_max_listeners, Integer.valueOf(trackResult.maxListeners)) + lineSeparator;
						statusText += getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate));
						Audio113954.this.trackInfoShoutcast = statusText;
					} else {
						Audio113954.this.trackInfoTitle = audioItem.title;
						Audio113954.this.trackInfoShoutcast = "";
					}
					Audio113954.this.trackInfoArtist = "";
					Audio113954.this.trackInfoAlbum = "";
					Audio113954.this.trackInfoYear = "";
					Audio113954.this.trackInfoDescription = audioItem.description;
					Audio113954.this.trackInfoScrollY = 0;
					// Set before showDialog(2), because onPrepareDialog fills the view only while
					// showingTrackInfo is true.
					Audio113954.this.showingTrackInfo = true;
					Audio113954.this.showDialog(2);
					// The label records whether the item's URI differed from lastBadHtml when the
					// dialog opened.
					String analyticsText =
							Audio113954.this.isNewHtml(audioItem.uri) ?
									"Valid 7.html" : "Invalid 7.html";
					Analytics.trackEvent("Audio",
							"Show Track Info",
							analyticsText);
				}
			});
		}
	}
	private boolean isNewHtml(String html) {
		// False for null and for the URI recorded in lastBadHtml, which lastBadHtml is volatile
		// for since it can be written from another thread.
		return html != null && !html.equals(this.lastBadHtml);
	}
	/**
	 * Builds dialog 2 (track info) and dialog 3 (indeterminate progress). showDialog reuses a
	 * dialog once it is created, so removeDialog(3) is what makes the next showDialog(3) build a
	 * new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				// The info view is kept so onSaveInstanceState can read its scroll position.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Audio113954.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								Audio113954.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog also cancels the fetch, so its result
						// never opens the info dialog.
						if (Audio113954.this.pendingTask != null) {
							Audio113954.this.pendingTask.cancel(true);
							Audio113954.this.pendingTask = null;
							Audio113954.this.pendingAudioItem = null;
							Audio113954.this.removeDialog(3);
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
	/**
	 * For dialog 3 it starts the fetch. Live streams use MetadataFetchTask, which reports to
	 * Audio113954TrackDownloadListener. Assets use AssetInfoTask on an opened descriptor, and
	 * everything else uses RemoteInfoTask; these two report to Audio113954TrackInfoCallback. For
	 * dialog 2 it copies the stored fields into the view.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id != 2) {
			if (id == 3) {
				// Each time the progress dialog is shown, a new fetch starts for pendingAudioItem.
				// The task's callback ends in showTrackInfo, which removes this dialog.
				final AudioItem audioItem = this.pendingAudioItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// Live streams are queried for metadata only when their URI is not the one
						// marked in lastBadHtml. Otherwise the dialog opens at once with an empty
						// result.
						if (this.isNewHtml(audioItem.uri)) {
							this.pendingAudioItem = audioItem;

							TrackInfoLoader.ResultListener cb = new Audio113954TrackDownloadListener(this, audioItem);
							MetadataFetchTask metadataFetchTask = new MetadataFetchTask(cb);
							this.pendingTask = metadataFetchTask;
							metadataFetchTask.execute(new String[]{audioItem.uri});
							return;
						}
						// The empty result makes showTrackInfo show only the item title, with no
						// status block.
						this.showTrackInfo(audioItem, ShoutcastMetadata.empty());
						return;
					}
					this.pendingAudioItem = audioItem;

					MetadataCallback cb = new Audio113954TrackInfoCallback(this, audioItem);

					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(cb);
						this.pendingTask = assetTask;
						try {
							String assetFilename = audioItem.uri;
							// Asset paths are relative to the playlist folder when one is set.
							// Example: folder "a" and uri "b.mp3" give "a/b.mp3".
							String filenamePrefix = playlist != null ? playlist.folder : null;
							if (filenamePrefix != null && !"".equals(filenamePrefix)) {
								assetFilename = filenamePrefix + "/" + assetFilename;
							}

							// openFd throws IOException for a missing or compressed asset, which
							// leads to the catch path below.
							AssetFileDescriptor afd = getAssets().openFd(assetFilename);
							assetTask.execute(new AssetFileDescriptor[]{afd});
							return;
						} catch (IOException e) {
							// An unopenable asset still shows the dialog, with only the item's own
							// fields.
							e.printStackTrace();
							this.pendingTask = null;
							this.pendingAudioItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio113954TrackInfoErrorTask(this, audioItem));
							}
							return;
						}
					}

					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(cb);
					this.pendingTask = remoteInfoTask;
					remoteInfoTask.execute(new String[]{audioItem.uri});
					return;
				}
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed.
				if (this.handler != null) {
					this.handler.post(new Audio113954TrackInfoFailedTask(this));
				}
				Analytics.trackEvent("Audio",
						"Show Track Info",
						"Error (AudioItem null)");
			}
		} else if (this.showingTrackInfo && this.trackInfoView != null) {
			// Each section is shown only when its text is non-empty. The heading, divider and text
			// are hidden otherwise.
			TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// A null or empty title shows track_has_no_title rather than hiding the row.
				if (!(this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0)) {
					textView.setText(this.trackInfoTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}
			View heading = this.trackInfoView.findViewById(R.id.artist_heading);
			View line = this.trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
			heading = this.trackInfoView.findViewById(R.id.album_heading);
			line = this.trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
			heading = this.trackInfoView.findViewById(R.id.year_heading);
			line = this.trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
			heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			line = this.trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
			heading = this.trackInfoView.findViewById(R.id.description_heading);
			line = this.trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
					// The saved offset is reapplied only when a description is shown. The returns
					// below also skip the hiding steps after this branch, which apply only to an
					// empty description.
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll is applied after the text has been laid out.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, Audio113954.this.trackInfoScrollY);
							}
						});
						return;
					}
					return;
				}
				return;
			}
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
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The user may return from settings without granting. The chain continues only if writing
		// is now allowed and a request is still pending.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private boolean hasPhoneService() {
		// Assumes a phone when no TelephonyManager is available.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			// Example: a device reporting PHONE_TYPE_NONE gives false, which hides the ringtone
			// entry and makes setRingtone refuse the ringtone type.
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}
		return result;
	}
	/**
	 * Checks storage, playlist, index and item type in turn, then hands the item, the playlist
	 * folder and the type to SetRingtoneService. Each failed check shows its own toast instead.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		// The ringtone service needs mounted external storage. Without it only a toast is shown.
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// ringtoneType must be one of the three RingtoneManager types, or
						// getRingtoneTypeName throws while this toast is built.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are allowed on devices without a phone
						// radio; only the ringtone type is refused there.
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	private String getRingtoneTypeName(int ringtoneType) {
		String name = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types used in this screen are accepted.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}
	/**
	 * Builds "title (album, artist, year)", leaving out empty parts, then adds the URI for URL
	 * items. Example: title "A", artist "B", year "C" gives "A (B, C)". Without a title only the
	 * URI is used. The result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String message;
		if (audioItem != null) {
			message = audioItem.title;
			if (message != null && message.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					message += " (";
					// With an album present the order is album, artist, year. Example: album "X"
					// and year "C" give "A (X, C)".
					if (hasAlbum) {
						message += album;
						if (hasArtist) {
							message += ", " + artist;
						}
						if (hasYear) {
							message += ", " + year;
						}
					} else {
						if (hasArtist) {
							message += artist;
							if (hasYear) {
								message += ", " + year;
							}
						} else if (hasYear) {
							message += year;
						}
					}
					message += ")";
				}
				if (audioItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else {
				// Example: an empty title with uri "u" gives just "u", still wrapped in
				// listening_to.
				String filename = audioItem.uri;
				message = "";
				if (filename != null && filename.length() > 0) {
					message = audioItem.uri;
				}
			}
		} else {
			message = "";
		}
		return getString(R.string.listening_to, message);
	}
	/**
	 * Handles the control bar. Play always hands this playlist to the service first, so it takes
	 * the service over from any other playlist. Prev and next go to the service only when it
	 * already plays this playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(),
							null,
							this,
							this.audioService.getClass());
					int trackIndex;
					// Without a playlist, track 0 is requested. Otherwise the playlist's current
					// index is used.
					trackIndex = 0;
					if (this.playlist != null) {
						// getCurrentIndex may be -1 when no track is current, and that value is
						// sent as TRACK_INDEX unchanged.
						trackIndex = this.playlist.getCurrentIndex();
					}
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getString(R.string.Audio113954_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio113954");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else {
					// When the service is not playing this playlist, prev/next only move the local
					// cursor and redraw, without starting playback.
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else {
					if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Example: SEQUENTIAL becomes SHUFFLE with the shuffle-on toast, and any other
				// mode returns to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap advances the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song)
						);
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs)
						);
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off)
						);
						break;
					default:
						break;
				}
			}
		}
	}
	private void setRefreshing() {
		// Before the menu exists the request is remembered in startProgressWhenReady, and
		// onCreateOptionsMenu starts the spinner.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}
	private void clearRefreshing() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}
	/**
	 * Rebuilds the control bar from the service. While the service plays this playlist, the seek
	 * bar is enabled, shows duration and position, and the progress loop starts if it is playing.
	 * Otherwise everything returns to the idle look.
	 */
	private void updatePlayerUi() {
		// Looked up on every call because onStop clears the cached reference.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					int position;
					// The seek bar range is the track duration, so progress values are positions
					// in the same unit the service reports.
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is only replaced when none is shown yet, so an error message or a
					// newer broadcast title is not overwritten.
					if (this.trackTitleView == null || this.statusText == null ||
							this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					position = this.audioService.getCurrentPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					position = this.audioService.getDuration();
					if (position != -1) {
						setTotalTime(TimeFormatter.format(position));
					} else {
						setTotalTime("0:00");
					}
					if (this.audioService.isPlaying()) {
						// Starts the one-second progressUpdater loop, which stops on its own once
						// the service is no longer playing.
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// Replaced on every call. Only user drags seek, and only while the service plays
				// this playlist.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio113954.this.audioService != null) {
							if (isPlayingPlaylist()) {
								Audio113954.this.audioService.seekTo(progress);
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
				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				// Not our playlist, or no service: controls are reset to idle and the list is
				// redrawn to clear playing markers.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * maxAgeMillis is passed to the manager with the load request. onCreate and onRestart use one
	 * day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113954.PlaylistManager.action.LOAD",
				null,
				this,
				Audio113954_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113954_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Sends SAVE for Audio113954_playlist.json. PlaylistManagerReceiver is registered for
	 * PLAYLIST_SAVED but takes no action on it.
	 */
	private void savePlaylist() {
		Intent startIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113954.PlaylistManager.action.SAVE",
				null,
				this,
				Audio113954_PlaylistManager.class);
		startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113954_playlist.json");

		// The manager takes the playlist from this static slot, so it must be set before the SAVE
		// intent is sent.
		Audio113954_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(startIntent);
	}
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while the service plays this playlist. Otherwise play is shown.
		boolean showPauseButton = isPlaying && isPlayingPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPauseButton) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPauseButton) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				// SEQUENTIAL and any unknown mode restore the plain shuffle drawable in
				// inactiveColor.
				case SEQUENTIAL:
					imageButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE only recolors and keeps whatever drawable is already set.
				case SHUFFLE:
					imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				// ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS keeps the plain repeat
				// drawable and differs from OFF only by using activeColor.
				case OFF:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
							ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused so quick repeated taps replace the text instead of queuing
			// toasts.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
	private void setTotalTime(String message) {
		// The view is looked up once and cached; setCurrentTime does the same for the elapsed-time
		// view.
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(message);
		}
	}
	private void setCurrentTime(String message) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(message);
		}
	}
	private void setTrackTitle(String message) {
		// statusText mirrors the shown title. It is saved in the bundle and compared with "no
		// track" elsewhere, so every title change must go through this method.
		this.statusText = message;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(message);
		}
	}
	private void startTitleBlink() {
		// Stops titleBlinker and makes the time view visible. Blinking only runs after
		// titleBlinker.start(), which is called for the paused state.
		if (this.titleBlinker != null && this.currentTimeView != null) {
			this.titleBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
