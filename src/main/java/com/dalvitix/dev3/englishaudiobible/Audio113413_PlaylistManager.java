/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. LOAD, EXPAND and SAVE intents are queued to onHandleIntent,
 * which dispatches to the matching handler. CANCEL is acted on earlier, in onStartCommand on the
 * main thread: it marks the active loader and expander cancelled, so the worker sees it mid-job.
 * The static currentPlaylist is the shared state: expand and save read it, and a successful load
 * or expand replaces it before broadcasting. Every status change is also written to
 * SharedPreferences, so other components can query it through the static status helpers.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio113413_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status passed to setStatus. It is volatile because the worker
     * thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One field serves both load and save, and either thread may reach it, so onDestroy checks
     * status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by CANCEL and read on the worker thread. Nothing resets it, so any
     * load or expand still queued on this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled; every result and error
     * broadcast goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // The current playlist, shared through the static accessors below
    private static Playlist currentPlaylist;

    //----------------------------------------------------------------------------------------------
    // Sharing the Current Playlist
    //----------------------------------------------------------------------------------------------

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Plain static field with no locking; the worker thread also writes it after a successful
        // load or expand.
        Audio113413_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio113413_PlaylistManager.currentPlaylist;
    }

    //----------------------------------------------------------------------------------------------

	public Audio113413_PlaylistManager() {
        // The name is given to IntentService for its worker thread.
        super("Audio113413_PlaylistManager");
    }

	@Override
    public void onCreate() {
		super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any ongoing loading or expanding processes
        // Do NOT cancel the loader while SAVING
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.isPending() || fileLoader.isRunning()) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, as long as it is pending or running.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for CANCEL
        String act;
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect without
        // waiting behind the job already running.
        if (intent == null || (act = intent.getAction()) == null) {
            // do nothing
        } else if (ACTION_CANCEL.equals(act)) {
            // Cancel any ongoing loading or expanding processes
            // Flag that this service was cancelled, so that pending work is not started
            this.cancelled = true;
            // Unlike onDestroy, this cancels the loader whatever the status, including during a
            // save.
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Asks the system to stop the service; onDestroy then repeats the cancellation for
            // anything still pending or running.
            stopSelf();
        }

        // CANCEL is still queued here as well, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the name is checked, so a missing or empty name moves straight
            // to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Default max age is one day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (fileName != null && !"".equals(fileName)) {
                handleActionLoad(fileName, maxAgeMillisecs);
            } else {
            	// Error
                setStatus(PlaylistStatus.ERROR_LOADING);
                handleError(fileName, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Reads the shared playlist when the job runs, not when the intent was sent, so an
            // earlier LOAD in the queue decides what is expanded.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                // A missing extra becomes 0, so the caller must supply all four string-array
                // resource ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean bSave = false;
                // A null name still passes this test, because "".equals(null) is false. The save
                // is then attempted, and savePlaylist rejects it with ERROR_SAVING.
                if (!"".equals(fileName)) {
                    bSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                handleActionExpand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId, fileName, bSave);
            } else {
                // Nothing to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                handleError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // No checks here: savePlaylist reports a null playlist or an empty name as
            // ERROR_SAVING.
            handleActionSave(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Do nothing here
        }
    }

    /**
     * "Loads" a playlist into memory. In other words, creates a Playlist object from a saved
     * playlist file.
     *
     * If a Playlist is loaded from a file that has an expiration date (maxAgeMilliseconds > 0), and
     * that file is more than maxAgeMilliseconds old, the Loading process ends with status
     * STALE.
     *
     * @param fileName The file name from which to load the Playlist.
     * @param maxAgeMilliseconds Maximum age limit of the data (how old it is, not how long it would
     *                           be valid for). Set to 0 for no max age limit. This value is only
     *                           checked if fileName is valid
     * @return Returns the loaded Playlist, or null if the Loading process did not succeed.
     */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
		// Stored in the field before load() runs, so onStartCommand or onDestroy can cancel it
		// from the main thread while the file is read.
		this.fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
	        try {
                // The time is taken before reading, so the age does not include the time spent
                // loading.
                long baseTime = System.currentTimeMillis(); // Time when this file was read
                fileLoader.load(this, fileName);
                // The cancelled and failed paths change no status and return null;
                // handleActionLoad then reports them.
                if (fileLoader.isCancelled()) {
                	// Interruption requested to stop ongoing processing
                } else if (fileLoader.hasFailed()) {
                	// Loading failed, nothing to return
                } else {
                    // Age of the loaded data
                    baseTime -= fileLoader.timestamp;
                    boolean isTooOld = false;
                    if (maxAgeMilliseconds > 0) {
                        if (baseTime < 0 || baseTime > maxAgeMilliseconds) {
                            isTooOld = true;
                        }
                    }
                    if (isTooOld) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this fresh path builds the Playlist and notifies AudioService.
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
	        } catch (FileNotFoundException e) {
	        	// catch this first
            	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}

        return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean success = false;
        // A null playlist, or a null or empty name, skips saving; success stays false and the
        // error path runs.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Replaces any loader left from a load. SAVING was set just before, so onDestroy will
        	// not cancel this one.
        	this.fileLoader = new Playlist.PlaylistLoader(playlist);
        	if (fileLoader != null) {
		    	try {
		    		fileLoader.save(this, fileName);
		        	setStatus(PlaylistStatus.SAVED);
		        	success = true;

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    // Sent only after save() returns without throwing. An IOException leaves
                    // success false and leads to ERROR_SAVING.
                    this.broadcastManager.sendBroadcast(intent);
		    	} catch (IOException e) {
		    		// error
		    		e.printStackTrace();
		    	}
        	}
        } 
		if (!success) {
        	// Error
            setStatus(PlaylistStatus.ERROR_SAVING);
            handleError(fileName, null);
		}
	}

    private void handleActionLoad(String fileName, long maxAgeMillisecs) {
        Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
        // Cancellation is checked first, whether the flag was set before loading or the loader was
        // marked during it, so a cancelled run never broadcasts NOT_LOADED or LOADED.
        if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            handleError(fileName, null);
        } else if (playlist == null) {
            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING; it stays LOADING when the
            // loader reported failure without throwing.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, fileName);
            this.broadcastManager.sendBroadcast(intent);
        } else {
            if (playlist != null) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before the broadcast, so receivers that call getCurrentPlaylist get the
                // new playlist.
                Audio113413_PlaylistManager.currentPlaylist = playlist;
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(intent);
            }
        }
    }

    private void handleActionExpand(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, String fileName, boolean bSave) {
        // Keeps the unexpanded instance: AudioService is told about this one, while
        // currentPlaylist gets the expanded result.
        Playlist sourcePlaylist = playlist;
        String playlistId;
        // A CANCEL received during an earlier job stops this expansion before any work starts.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
            }
            handleError(null, playlistId);
            playlist = null;
            return;
        } else {
            playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
            }
            Resources resources = getResources();
            if (resources != null) {
                // Kept in the field so CANCEL can stop it mid-expansion. It starts from the source
                // id and title, and the other metadata is copied below.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                    String[] resultPaths = resources.getStringArray(filesResId);
                    String[] resultNames = resources.getStringArray(titlesResId);
                    String[] resultDescriptions = resources.getStringArray(descriptionsResId);
                    String[] resultTrackTypes = resources.getStringArray(trackTypesResId);
                    expander.path = playlist.path;
                    expander.author = playlist.author;
                    expander.description = playlist.description;
                    expander.imageName = playlist.imageName;
                    // The four arrays are passed in the order files, titles, descriptions, track
                    // types.
                    playlist = expander.expand(resultPaths, resultNames, resultDescriptions, resultTrackTypes).build();
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }
        }
        // A cancellation during expand wins over any result that was produced.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            handleError(null, playlistId);
        } else if (playlist == null) {
            // Error
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            handleError(null, playlistId);
        } else {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(sourcePlaylist);

            if (playlist != null) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast, as on load, so receivers read the expanded
                // playlist.
                Audio113413_PlaylistManager.currentPlaylist = playlist;
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(intent);
            }

            // Saving comes after the EXPANDED broadcast, so status moves EXPANDED, then SAVING,
            // then SAVED or ERROR_SAVING.
            if (bSave) {
                // Save it
                savePlaylist(playlist, fileName);
            }
        }
    }

    private void handleActionSave(Playlist playlist, String fileName) {
        savePlaylist(playlist, fileName);
    }

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is stored under a private preferences file, so other components can read it
		// through getStatus without a reference to this service.
		SharedPreferences settings = getSharedPreferences(MY_PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
			    editor.putString(MY_PREF_STATUS_KEY, status.name());
				// Commit the edits!
			    editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = contextWrapper.getSharedPreferences(MY_PREF_NAME, Context.MODE_PRIVATE);
    	if (settings != null && settings.contains(MY_PREF_STATUS_KEY)) {
            // UNKNOWN is returned when the key is absent. valueOf throws IllegalArgumentException
            // if the stored text is not a PlaylistStatus name.
            status = PlaylistStatus.valueOf(settings.getString(MY_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}   
    	return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus curStatus = getStatus(contextWrapper);
		return (curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus curStatus = getStatus(contextWrapper);
		return (curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING);
	}

    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent aimed at this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio113413_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // No max age limit
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Handles an error which occurs with one of the Playlist's Services. Fires off a broadcast
     * Intent
     */
	private void handleError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status the caller set just before calling; the file name and playlist id are
        // added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
	}

    private static final String MY_PREF_NAME = "com.dalvitix.dev3.englishaudiobible.Audio113413.PlaylistManager";
    static private final String MY_PREF_STATUS_KEY = "STATUS";

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Used for both action and broadcast names. Receivers should match these constants, not build
     * the strings themselves.
     */
    static final private String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio113413.PlaylistManager.";
    // Extras use a prefix without the "Audio113413" part
    static final private String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.";
    static final public String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final public String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final public String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final public String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final public String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final public String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final public String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final public String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final public String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final public String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final public String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final public String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final public String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Also carries EXTRA_FILENAME.
     */
    static final public String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; // Returns an EXTRA_PLAYLIST_ID
    static final public String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; // Returns an EXTRA_STATUS
    /**
     * Carries EXTRA_FILENAME.
     */
    static final public String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final public String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; // Returns an EXTRA_PLAYLIST_ID
    static final public String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; // Returns an EXTRA_STATUS
}
