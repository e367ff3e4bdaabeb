/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread and
 * reports each outcome through local broadcasts. One static playlist is shared by the three
 * actions: a successful load or expand replaces it, and a save writes whatever it holds at that
 * moment. Each step records a status both in a volatile field and in private shared preferences,
 * so other components can poll it through getStatus and its helpers. Cancel requests arrive
 * through onStartCommand on the main thread and set flags that the worker checks after loading and
 * after expanding.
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

public class Audio113951_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives a single service instance; an IntentService stops itself
	 * once its queue is empty, and a later save or expand still needs the playlist loaded earlier.
	 */
	private static Playlist currentPlaylist = null;

    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
	/**
	 * Mirrors the last value passed to setStatus; error and not-loaded broadcasts copy its name
	 * into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

	// Constructor
	public Audio113951_PlaylistManager() {
		super("Audio113951_PlaylistManager");
	}

	// Access to the playlist shared between loading, saving and expanding
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

	// Service methods
	@Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast in this class goes through this manager, so it stays inside the app
        // process and receivers must register with LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
	    // During a save the loader field holds the playlist being written, so it is not touched;
	    // only a pending or running load is marked cancelled.
	    if (status!= PlaylistStatus.SAVING && loader != null) {
	        if (loader.isRunning() || loader.isPending()) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	    }
	    if (expander != null) {
	    	if (expander.isRunning() || expander.isPending()) {
		    	expander.cancel();
	    	}
	    }
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a CANCEL can reach the loader or
		// expander while onHandleIntent is still busy with an earlier intent. The CANCEL intent is
		// still passed on to super, and onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();

			// Cancel current operation
			if (PlaylistManagerAction.CANCEL.equals(action)) {
                // Nothing resets this flag, so it stays set for the rest of this service instance.
                cancelled = true;

				// Stop PlaylistManager current processes
                if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
				stopSelf();

			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @param intent The value passed to {@link #startService(Intent)}.
	 *               This may be null if the service is being restarted after
	 *               its process has gone away, and it had previously returned
	 *               anything except {@link #START_STICKY_COMPATIBILITY}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			String filename, action = intent.getAction();

			if (PlaylistManagerAction.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(PlaylistManagerExtraData.FILENAME);
				// When the extra is absent the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms (one
				// day); a value of 0 or less removes the age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(PlaylistManagerExtraData.MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && ! "".equals(filename)) {
	                // Load playlist
                    playlist = loadPlaylist(filename, maxAgeMillis);

	                // Cancellation is only checked after loadPlaylist returns, so a cancelled load
	                // is reported as CANCELLED_LOADING even if a playlist came back.
	                if (cancelled
	                    || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
	                }

	                // Non-null only when loadPlaylist found a snapshot that loaded without failure
	                // and was young enough.
	                if (playlist != null) {
	                    Playlist result = playlist;
	                    if (result != null) {
	                        Intent playlistBroadcast = new Intent();
	                        playlistBroadcast.setAction(PlaylistManagerAction.BROADCAST_PLAYLIST_LOADED);
	                        playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = result;
	                        playlistBroadcast.putExtra(PlaylistManagerExtraData.FILENAME, filename);
	                        playlistBroadcast.putExtra(PlaylistManagerExtraData.PLAYLIST_ID, result.id);
	                        broadcastManager.sendBroadcast(playlistBroadcast);
	                    }
	                    return;
	                } else {
	                    // The STATUS extra tells receivers why nothing was loaded, for example
	                    // STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader reported
	                    // failure.
	                    Intent notLoadedNotification = new Intent();
	                    notLoadedNotification.setAction(PlaylistManagerAction.BROADCAST_PLAYLIST_NOT_LOADED);
	                    notLoadedNotification.addCategory(Intent.CATEGORY_DEFAULT);
	                    notLoadedNotification.putExtra(PlaylistManagerExtraData.STATUS, status.name());
	                    notLoadedNotification.putExtra(PlaylistManagerExtraData.FILENAME, filename);
	                    broadcastManager.sendBroadcast(notLoadedNotification);
	                    return;
	                }
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (PlaylistManagerAction.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
	            String originalPlaylistId = null;
	            // Expansion starts from the shared playlist; when none is loaded, the outer else
	            // reports ERROR_EXPANDING with neither filename nor id.
	            Playlist unexpandedPlaylist = currentPlaylist;
	            if (unexpandedPlaylist != null) {
	            	originalPlaylistId = unexpandedPlaylist.id;
					// Callers must supply all four resource ids, because getStringArray throws
					// Resources.NotFoundException for an id that does not exist, and 0 is the
					// default here.
					int filesResId = intent.getIntExtra(PlaylistManagerExtraData.FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(PlaylistManagerExtraData.TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(PlaylistManagerExtraData.DESCRIPTIONS_RES_ID, 0);
					int trackTypesRes = intent.getIntExtra(PlaylistManagerExtraData.TRACK_TYPES_RES_ID, 0);

	            	filename = intent.getStringExtra(PlaylistManagerExtraData.FILENAME);
	            	// Saving after expansion needs the flag and a non-empty filename; savePlaylist
	            	// separately rejects a null filename.
	            	boolean saveAfterCreating = (! "".equals(filename) && intent.getBooleanExtra(PlaylistManagerExtraData.SAVE_AFTER_EXPANDING, false));

	                if (cancelled) {
	                	// Set status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist == null ? null : unexpandedPlaylist.id);
						return;
		            } else if (unexpandedPlaylist != null) {
		            	Resources res = getResources();
		            	if (res != null) {
		                	// Create new PlaylistExpander instance
		    		        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
		    		        if (expander != null) {

		    		        	// Get resources arrays
		            			String[] files = res.getStringArray(filesResId);
		            			String[] titles = res.getStringArray(titlesResId);
		            			String[] descriptions = res.getStringArray(descriptionsResId);
		            			String[] trackTypes =  res.getStringArray(trackTypesRes);

		            			// Copy base playlist metadata to expander
		            			expander.author = unexpandedPlaylist.author;
		            			expander.path = unexpandedPlaylist.path;
		            			expander.source = unexpandedPlaylist.source;
		            			expander.description = unexpandedPlaylist.description;
		            			expander.artwork = unexpandedPlaylist.artwork;

		        		        // Add tracks to expander from resources and finalize the playlist
		            			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		            	    } else {
		            	    	playlist = null;
		            	    }
		            	}
	                } else {
	                	playlist = null;
	                }

					// Check status before broadcasting
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}


					if (playlist != null) {
						// Notify AudioService
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the unexpanded playlist, before currentPlaylist
						// is replaced below.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						if (playlist != null) {
	                        Intent playlistBroadcast = new Intent();
	                        playlistBroadcast.setAction(PlaylistManagerAction.BROADCAST_PLAYLIST_EXPANDED);
	                        playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = playlist;
	                        playlistBroadcast.putExtra(PlaylistManagerExtraData.PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(playlistBroadcast);
	                    }
	                	// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
	                	// first and then SAVED or an error from savePlaylist.
	                	if (saveAfterCreating) {
	                		savePlaylist(playlist, filename);
	                }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

			} else if (PlaylistManagerAction.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(PlaylistManagerExtraData.FILENAME);
				// With no shared playlist or an empty filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (PlaylistManagerAction.CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the snapshot age
	 * fits the limit; otherwise it returns null and leaves the reason in status. For example, with
	 * a limit of 86,400,000 ms and a snapshot timestamp 90,000,000 ms before now, the age exceeds
	 * the limit and the status becomes STALE. A timestamp later than now gives a negative age,
	 * which also counts as STALE unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Create a Loader instance
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;

        if (loader != null) {
            try {
            	// Captured before load, so the age is measured from when loading began.
            	long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader leaves status at LOADING and the method returns
                // null.
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                	long snapshotAge = now - loader.timestamp;
                	if (maxAgeMillis <= 0 || (snapshotAge >= 0 && snapshotAge <= maxAgeMillis)) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
            			AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                    	setStatus(PlaylistStatus.STALE);
                }
                }
            } catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Replaces the loader field with one that wraps the playlist to write; onDestroy leaves this
     * loader alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null) {
                try {
                    // On IOException control falls through to the ERROR_SAVING report below the
                    // try.
                    loader.save(this, filename);
        			setStatus(PlaylistStatus.SAVED);
                    Intent saveSuccessBroadcast = new Intent();
                    saveSuccessBroadcast.setAction(PlaylistManagerAction.BROADCAST_PLAYLIST_SAVED);
                    saveSuccessBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    saveSuccessBroadcast.putExtra(PlaylistManagerExtraData.FILENAME, filename);
                    broadcastManager.sendBroadcast(saveSuccessBroadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
	        // If we made it this far, it didn't work and we haven't returned yet, so report it
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;

        } else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
        }
    }

	/**
	 * The field is set first so later broadcasts carry this status. commit writes to disk
	 * synchronously, so a getStatus call made right after sees the new value, and it runs on the
	 * worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113951.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS_KEY, status.name());
				editor.commit();
			}
		}

	}
	/**
	 * Returns UNKNOWN until setStatus has stored a value. Values are stored with name(), so
	 * valueOf maps them back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113951.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
			readStatus = PlaylistStatus.valueOf(sp.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}
	/**
	 * These helpers read the stored status rather than the field, so callers outside the service
	 * need only a context, and the value remains after the service stops.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus readStatus =  getStatus(c);
		return (readStatus == PlaylistStatus.LOADING|| readStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus readStatus =  getStatus(c);
		return (readStatus == PlaylistStatus.SAVING|| readStatus == PlaylistStatus.EXPANDING);
	}
	/**
	 * A max age of 0 makes loadPlaylist accept the saved snapshot whatever its age.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(PlaylistManagerAction.LOAD, null, c, Audio113951_PlaylistManager.class);
		i.putExtra(PlaylistManagerExtraData.FILENAME, filename);
		i.putExtra(PlaylistManagerExtraData.MAX_AGE_MILLISECS, (long)0);
		return i;
	}

	/**
	 * Receivers read the failure reason from the STATUS extra; the filename and playlist id are
	 * added only when known.
	 */
	private void broadcastError(String filename, String originalPlaylistId) {
		Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(PlaylistManagerAction.BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(PlaylistManagerExtraData.STATUS, status.name());
        if (filename != null) { errorBroadcast.putExtra(PlaylistManagerExtraData.FILENAME, filename); }
        if (originalPlaylistId != null) { errorBroadcast.putExtra(PlaylistManagerExtraData.PLAYLIST_ID, originalPlaylistId); }
        broadcastManager.sendBroadcast(errorBroadcast);
	}

	/**
	 * Key of the status entry inside the preferences file used by setStatus and getStatus.
	 */
	private static final String PLAYLIST_MANAGER_STATUS_KEY 					= "STATUS";

	/**
	 * Shared by every request action and outgoing broadcast action, so getActionPrefix lets
	 * receivers recognise this service's actions.
	 */
	private static final String ACTION_PREFIX									= "com.dalvitix.dev3.englishaudiobible.Audio113951.PlaylistManager.";


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * LOAD, SAVE, EXPAND and CANCEL are sent to the service; the BROADCAST_ values are sent back
	 * through the local broadcast manager.
	 */
	public static class PlaylistManagerAction {
		public static final String LOAD							= ACTION_PREFIX + "action.LOAD";
		public static final String SAVE							= ACTION_PREFIX + "action.SAVE";
		public static final String EXPAND						= ACTION_PREFIX + "action.EXPAND";
		public static final String CANCEL						= ACTION_PREFIX + "action.CANCEL";

		public static final String BROADCAST_PLAYLIST_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
		public static final String BROADCAST_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		public static final String BROADCAST_PLAYLIST_SAVED		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		public static final String BROADCAST_PLAYLIST_EXPANDED	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
		public static final String BROADCAST_ERROR				= ACTION_PREFIX + "broadcast.ERROR";
	}
	/**
	 * Extra keys used both in request intents sent to the service and in the broadcasts it sends
	 * back.
	 */
	public static class PlaylistManagerExtraData {

		public static final String FILENAME						= "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
		public static final String PLAYLIST_ID					= "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
		public static final String SAVE_AFTER_EXPANDING			= "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		public static final String FILES_RES_ID					= "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID				= "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID			= "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID			= "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String MAX_AGE_MILLISECS			= "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String STATUS						= "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";

	}

}
