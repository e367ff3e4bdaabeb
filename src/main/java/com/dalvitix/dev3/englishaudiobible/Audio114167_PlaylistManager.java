/*
 * Runs playlist load, save and expand requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Callers send actions named with getActionPrefix() plus a
 * suffix, and filenames, age limits and resource IDs as extras. The worker keeps the result in the
 * static current playlist, which later save and expand requests read. Each stage writes a status
 * value to shared preferences, so other components can poll it through the static getters without
 * a service instance. A cancel action is handled on the main thread, which flags the running
 * loader or expander so the worker reports a cancelled status.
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

public class Audio114167_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by the static accessors; a successful load or expand replaces
	 * it, and save and expand read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the loader from the latest load or save. It is volatile because the main thread flags
	 * it cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile = null;
	private volatile Playlist.PlaylistExpander playlistBuilder = null;
	private LocalBroadcastManager broadcaster = null;
	/**
	 * Set only by the cancel path in onStartCommand, and nothing here clears it again.
	 */
	private volatile boolean cancelRequested = false;
	/**
	 * In-memory copy of the last status given to setStatus, used when building the status extra of
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio114167_PlaylistManager() {
		super(Audio114167_PlaylistManager.class.getSimpleName());
	}

	////////////////////////////////////////////////////////////////////////////
    // State and status:

	// Static accessors for the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for a save is not marked cancelled, so a save still in progress during
		// teardown is left to finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while onHandleIntent is still busy on the worker thread. The super call still
		// queues the cancel intent, and the worker then ignores it.
		if (intent != null && getActionPrefix().concat(ACTION_CANCEL).equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId); 
	}

	////////////////////////////////////////////////////////////////////////////
    // Intent handling:

	/** Handles an Intent action to this IntentService */
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (getActionPrefix().concat(ACTION_LOAD).equals(action)) {
				Playlist playlist = null;

				setStatus(PlaylistStatus.LOADING);

				// Load from the given file, unless something has gone wrong
				String file = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the limit is one day (24 × 3600 × 1000 = 86,400,000
				// ms). createLoadIntent sends 0 instead, which turns off the staleness check in
				// loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				if (file == null || "".equals(file)) {
					// No file name
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				} else {
					// Load from file
					playlist = loadPlaylist(file, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as cancel arrived is still thrown away and reported as
					// CANCELLED_LOADING.
					if (cancelRequested || ((playlistFile != null && playlistFile.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else  if (playlist != null) {
						// Broadcast the loaded playlist
						if (playlist != null) {
							Intent intentResult = new Intent();
							intentResult.setAction(getActionPrefix().concat(BROADCAST_PLAYLIST_LOADED));
							intentResult.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentResult.putExtra(EXTRA_FILENAME, file);
							intentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intentResult);
						}
					} else {
						// A null result without cancellation reaches here, and the status extra
						// tells listeners why: STALE, NOT_FOUND or ERROR_LOADING. If the loader
						// failed without throwing, the status stays LOADING.
						Intent intentResult = new Intent();
						intentResult.setAction(getActionPrefix().concat(BROADCAST_PLAYLIST_NOT_LOADED));
						intentResult.addCategory(Intent.CATEGORY_DEFAULT);
						intentResult.putExtra(EXTRA_STATUS, status.name());
						intentResult.putExtra(EXTRA_FILENAME, file);
						broadcaster.sendBroadcast(intentResult);
					}
				}
			} else if (getActionPrefix().concat(ACTION_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Save the current playlist
				String file = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at the time the request is handled;
				// savePlaylist reports ERROR_SAVING if there is none.
				savePlaylist(currentPlaylist, file);
			} else if (getActionPrefix().concat(ACTION_EXPAND).equals(action)) {
				Playlist expandedPlaylist = null;

				setStatus(PlaylistStatus.EXPANDING);

				Playlist overlay = currentPlaylist;
				if (overlay == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The id is taken before expansion, so the error broadcasts below still name
					// the playlist that was meant to be expanded.
					String overlayId = overlay.id;
					boolean saveAfterExpanding = false;

					// Expand resources into the current playlist
					int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resDesc = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename extra turns off save-after-expanding. A missing filename
					// (null) still passes, and the later savePlaylist call then reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, overlay.id);
						return;
					} else if (overlay != null) {
						Resources rr = getResources();
						if (rr != null) {
		    				// The expander takes the id and title from the current playlist, and
		    				// the lines below copy its description, image, link, category and
		    				// path, so only the track list comes from the resource arrays.
		    				playlistBuilder = new Playlist.PlaylistExpander(overlay.id, overlay.title);
		    				if (playlistBuilder  != null) {
								// Each array comes from the resource ID in its extra; a missing
								// extra gives ID 0 for that lookup.
								String titles[] = rr.getStringArray(resTitles);
								String descriptions[] = rr.getStringArray(resDesc);							
								String files[] = rr.getStringArray(resFiles);
								String types[] = rr.getStringArray(resTypes);

								Playlist.PlaylistExpander builder = playlistBuilder;
								builder.description = overlay.description;
								builder.imageUrl = overlay.imageUrl;
								builder.link = overlay.link;
								builder.category = overlay.category;
								builder.path = overlay.path;

								expandedPlaylist = builder.expand(files, titles, descriptions, types).build();
		    				}
						}
					}

					// If expanding was canceled
					if (playlistBuilder  != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, overlayId);
					} else  if (expandedPlaylist != null) {
			        	setStatus(PlaylistStatus.EXPANDED);

			        	// AudioService is told with the playlist as it was before expansion,
			        	// because currentPlaylist is only replaced a few lines further down.
			        	AudioService.onPlaylistExpanded(overlay);

			        	// Broadcast the expanded playlist
			        	if (expandedPlaylist != null) {
			        		Intent intentResult = new Intent();
			        		intentResult.setAction(getActionPrefix().concat(BROADCAST_PLAYLIST_EXPANDED));
			    			intentResult.addCategory(Intent.CATEGORY_DEFAULT);
			    			currentPlaylist = expandedPlaylist;
			    			intentResult.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        		broadcaster.sendBroadcast(intentResult);
			        	}
		    			// The save runs after the expanded broadcast, so listeners hear EXPANDED
		    			// and then either SAVED or an error.
		    			if (saveAfterExpanding) {
		    				savePlaylist(expandedPlaylist, filename);
		    			}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, overlayId);
					}
				}
			} else if (getActionPrefix().concat(ACTION_CANCEL).equals(action)) {
				// Nothing to do here; the flags were already set in onStartCommand.
				;
			}
		}
    }

	// Load a playlist from a file
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Load the playlist from a file
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long curTime = System.currentTimeMillis();
				// Throws FileNotFoundException if there is none:
				playlistFile.load(this, filename);
				// Check staleness
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long diff = curTime - playlistFile.timestamp;
					// A timestamp in the future (diff < 0) also counts as stale. For example, with
					// a one-day limit and data written 25 hours ago, diff = 90,000,000 ms, which
					// is more than 86,400,000, so the status becomes STALE and null is returned.
					if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
						// Loaded data is old
						setStatus(PlaylistStatus.STALE);
					} else {
						// Build the playlist instance
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
				    	// Notify the service about the new current playlist
				    	AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String file) {
	    boolean success = false;
		if (playlist != null && file != null && !"".equals(file)) {
	        // Save the playlist to a file
        	setStatus(PlaylistStatus.SAVING);
        	// A new loader wraps the playlist to be written and replaces the field, so onDestroy
        	// and cancel act on this saver from now on.
        	playlistFile = new Playlist.PlaylistLoader(playlist);
	        if (playlistFile != null) {
	    	    try {
					// Throws IOException on error:
					playlistFile.save(this, file);
		        	setStatus(PlaylistStatus.SAVED);
		    	    success = true;
				} catch (IOException exception) {
					exception.printStackTrace();
				}
	        }
	        if (success) {
				// Broadcast the playlist has been saved locally
				Intent intentResult = new Intent();
				intentResult.setAction(getActionPrefix().concat(BROADCAST_PLAYLIST_SAVED));
				intentResult.addCategory(Intent.CATEGORY_DEFAULT);
				intentResult.putExtra(EXTRA_FILENAME, file);
				broadcaster.sendBroadcast(intentResult);
	        }
		}
    	// Covers a null playlist, an empty or null filename, and an IOException during save, and
    	// each ends in ERROR_SAVING and an error broadcast.
    	if (!success) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
    	}
	}

	private void setStatus(PlaylistStatus state) {
		status = state;
        // commit() writes synchronously, so a component calling getStatus right after a broadcast
        // sees the new value.
        SharedPreferences settings = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio114167.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
            	editor.putString(PREF_STATUS, status.name());
    			editor.commit();
            }
        }
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio114167.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			String status = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// A stored name that no longer matches a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			value = PlaylistStatus.valueOf(status);
		}
		return value;
	}

	static boolean isExpanding(ContextWrapper view) {
		return getStatus(view) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper view) {
		PlaylistStatus s = getStatus(view);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper view) {
		PlaylistStatus s = getStatus(view);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	////////////////////////////////////////////////////////////////////////////
    // Helpers:

	static public String getActionPrefix() {
		// Action and broadcast names are this prefix plus a short suffix, while extras use their
		// own full constant names without it.
		return "com.dalvitix.dev3.englishaudiobible.Audio114167.PlaylistManager.";
	}

	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "action.LOAD";
	private static final String ACTION_SAVE = "action.SAVE";
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_CANCEL = "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasts an error with the current status
	private void broadcastError(String filename, String playlistId) {
		// The status extra is the name of the status set just before this call, such as
		// CANCELLED_LOADING or ERROR_SAVING, so one error action covers every kind of failure.
		Intent intentResult = new Intent();
		intentResult.setAction(getActionPrefix().concat(BROADCAST_ERROR));
		intentResult.addCategory(Intent.CATEGORY_DEFAULT);
		intentResult.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentResult.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentResult.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intentResult);
	}

	static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service; it uses maxAge 0, so any saved playlist is accepted
        // however old its timestamp.
        Intent result = new Intent(getActionPrefix().concat(ACTION_LOAD), 
				null, context, Audio114167_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
}
