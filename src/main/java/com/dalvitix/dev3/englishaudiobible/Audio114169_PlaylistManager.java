/*
 * Runs playlist work (loading from a file, expanding into tracks from string-array resources,
 * saving) on the IntentService worker thread, one request at a time, and reports each outcome
 * through local broadcasts. Each step records a status in a private SharedPreferences file so the
 * static query helpers can read progress from any context. The playlist most recently loaded or
 * expanded is kept in a static field. EXPAND and SAVE use that field, so a LOAD or an earlier
 * EXPAND must have set it first. CANCEL is caught in onStartCommand on the main thread so that it
 * can stop work already running on the worker.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Receives requests through Intents whose actions are built from getActionPrefix(); results go out
 * on actions built from getActionBroadcastPrefix().
 */
public class Audio114169_PlaylistManager extends IntentService {
	
	/**
	 * Public so that callers outside the package can build action strings that match the ones
	 * compared in onStartCommand and onHandleIntent.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev3.englishaudiobible.Audio114169.PlaylistManager.";
	}

	private static String getActionExtraPrefix() {
		return "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";
	}

	private static String getActionBroadcastPrefix() {
		return getActionPrefix() + "broadcast.";
	}

	/**
	 * Volatile because it is written on the worker thread and read on the main thread in
	 * onDestroy; broadcastError also copies its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL request; onHandleIntent checks it after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist lasts between requests and across service instances for as long as
	 * the process lives.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio114169_PlaylistManager() {
		super("Audio114169_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is not marked cancelled, so the save can finish;
		// the expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the request is queued, so a CANCEL takes effect at once
	 * instead of waiting behind a LOAD or EXPAND already on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				final String filename;
				final long maxAgeMilliseconds;
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(getActionExtraPrefix() + "FILENAME");
				// The default of 86400000 ms is one day; createLoadIntent passes 0 instead, which
				// turns the age check off.
				maxAgeMilliseconds = intent.getLongExtra(getActionExtraPrefix() + "MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A result is only published when no cancel arrived and neither the loader nor
					// the expander reports being cancelled; otherwise CANCELLED_LOADING is
					// reported even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionBroadcastPrefix() + "PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(getActionExtraPrefix() + "FILENAME", filename);
								broadcastIntent.putExtra(getActionExtraPrefix() + "PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionBroadcastPrefix() + "PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // status at this point is whatever loadPlaylist left, such as STALE or NOT_FOUND,
                // so receivers can tell why nothing was loaded.
                broadcastIntent.putExtra(getActionExtraPrefix() + "STATUS", status.name());
                broadcastIntent.putExtra(getActionExtraPrefix() + "FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				final Playlist concisePlaylist;
				Playlist expandedPlaylist = null;
				final String groupPlaylistId;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final String playlistFilename;
				final boolean saveAfterExpanding;
				setStatus(PlaylistStatus.EXPANDING);
				concisePlaylist = getCurrentPlaylist();
				if (concisePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				} else {
					groupPlaylistId = concisePlaylist.id;
					filesResId = intent.getIntExtra(getActionExtraPrefix() + "FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra(getActionExtraPrefix() + "TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra(getActionExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra(getActionExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
					playlistFilename = intent.getStringExtra(getActionExtraPrefix() + "FILENAME");
					// A null filename passes the empty check, since "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(getActionExtraPrefix() + "SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, groupPlaylistId);
						return;
					} else if (concisePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes its id and title from the concise playlist, so
							// the expanded playlist keeps the group id broadcast on failure.
							expander = new Playlist.PlaylistExpander(concisePlaylist.id, concisePlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypesStr = resources.getStringArray(trackTypesResId);
								expanded: {
									expander.title = concisePlaylist.title;
									expander.subtitle = concisePlaylist.subtitle;
									expander.description = concisePlaylist.description;
									expander.artwork = concisePlaylist.artwork;
									expander.path = concisePlaylist.path;
									// The four arrays come from the resource ids in the intent and
									// are handed to the expander together, along with the metadata
									// copied above.
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypesStr).build();
								}
							}
						}
					}
					// Checked after expand returns, because a CANCEL on the main thread can cancel
					// the expander while it runs.
					if (expander != null) {
						if (expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError((String) null, groupPlaylistId);
							return;
						}
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the static playlist is swapped for the
						// expanded one.
						AudioService.onPlaylistExpanded(concisePlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionBroadcastPrefix() + "PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(getActionExtraPrefix() + "PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers learn of the
						// expansion even if the save then fails.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, groupPlaylistId);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				final Playlist playlist;
				final String playlistFilename;
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				playlistFilename = intent.getStringExtra(getActionExtraPrefix() + "FILENAME");
				savePlaylist(playlist, playlistFilename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				//Handled in onStartCommand(*)
			}
		}
	}
	
	/**
	 * Returns the playlist only when the file loads, is not cancelled or failed, and passes the
	 * age check; otherwise returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {

				final long curTime;
				long modifiedTime;
				long playlistAgeMilliseconds;

				Playlist loadedPlaylist = null;

				// The time is read before loading, so the age is measured from when the request
				// started, not from when loading ended.
				curTime = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					modifiedTime = loader.timestamp;
					// Example: curTime 1000 and timestamp 400 give an age of 600.
					playlistAgeMilliseconds = curTime - modifiedTime;
					// With maxAgeMilliseconds 500 the age of 600 is STALE; with 0 the check is
					// skipped and the playlist is accepted however old it is.
					if (maxAgeMilliseconds > 0L && (playlistAgeMilliseconds < 0L || playlistAgeMilliseconds > maxAgeMilliseconds)) { //A negative age means the file's time lies in the future
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
				return loadedPlaylist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader field means onDestroy and CANCEL now act on this saving loader, not
      // on one from an earlier load.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, playlistFilename);
          setStatus(PlaylistStatus.SAVED);

          final Intent broadcastIntent;
          broadcastIntent = new Intent();
          broadcastIntent.setAction(getActionBroadcastPrefix() + "PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(getActionExtraPrefix() + "FILENAME", playlistFilename);
          broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(playlistFilename, null);
        }
      }
		}
  }

	/**
	 * The field is set first, and the value is stored with commit() so it is written before this
	 * returns and the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		final SharedPreferences pref;
		SharedPreferences.Editor editor;
		this.status = status;
		pref = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio114169.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			if ((editor = pref.edit()) != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when the preference has never been written, for example before the service
	 * has handled any request.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref;
		pref = context.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio114169.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * These helpers read the stored status rather than the instance field, so they work with no
	 * service instance running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status;
		status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status;
		status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status;
		status = Audio114169_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds a LOAD request that accepts a playlist file of any age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio114169_PlaylistManager.class);
		intent.putExtra(getActionExtraPrefix() + "FILENAME", playlistFilename);
		intent.putExtra(getActionExtraPrefix() + "MAX_AGE_MILLISECS", 0L); //A max age of 0 disables the age check.
		return intent;
	}
	
	/**
	 * Callers set status before calling this, because the STATUS extra is taken from the field at
	 * send time; filename and playlist id are only added when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionBroadcastPrefix() + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(getActionExtraPrefix() + "STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(getActionExtraPrefix() + "FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(getActionExtraPrefix() + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
