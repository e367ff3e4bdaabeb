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
 * IntentService handles one request at a time on a worker thread. Cancel requests are caught in
 * onStartCommand on the main thread, so they can reach a request that is already running.
 */
public class Audio113960_PlaylistManager extends IntentService {
	// ------------------------------------------------------------------------------------------------------------------
	// Manager of the playlist engine: loads, expands and saves playlists, one request at a time.
	// ------------------------------------------------------------------------------------------------------------------


	// ================================================================================================================
	public static String getPrefix() {
		// Action and broadcast names start with this prefix; the extras keys use a different
		// prefix, so this one does not match them.
		return kPlaylistManagerPrefix;
	}


	// ----------------------------------------------------------------------------------------------------------------

	private static final String kPlaylistManagerPrefix = "com.dalvitix.dev3.englishaudiobible.Audio113960.PlaylistManager.";

	// Actions.
	private static final String kLoadPlaylist =
			kPlaylistManagerPrefix + "action.LOAD"; // const
	private static final String kExpandPlaylist =
			kPlaylistManagerPrefix + "action.EXPAND"; // const
	private static final String kSavePlaylist =
			kPlaylistManagerPrefix + "action.SAVE"; // const
	private static final String kCancel =
			kPlaylistManagerPrefix + "action.CANCEL"; // const

		// Parameters.
		// Used for some actions.
		private static final String kPlaylistFilename =
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME"; // const
		private static final String kPlaylistFilesResId =
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID"; // const
		private static final String kPlaylistTitlesResId =
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID"; // const
		private static final String kPlaylistDescriptionsResId =
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // const
		private static final String kPlaylistTrackTypesResId =
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // const
		private static final String kPlaylistMaxAgeMilliSecs =
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS"; // const
		private static final String kSaveAfterExpanding =
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // const

	// Broadcasts.
	protected static final String kPlaylistLoaded =
			kPlaylistManagerPrefix + "broadcast.PLAYLIST_LOADED"; // const
	protected static final String kPlaylistNotLoaded =
			kPlaylistManagerPrefix + "broadcast.PLAYLIST_NOT_LOADED"; // const
	protected static final String kPlaylistExpanded =
			kPlaylistManagerPrefix + "broadcast.PLAYLIST_EXPANDED"; // const
	protected static final String kPlaylistSaved =
			kPlaylistManagerPrefix + "broadcast.PLAYLIST_SAVED"; // const

		// Parameters.
		// Not used for all broadcasts but used where needed.
		private static final String kStatus =
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS"; // const
		private static final String kPlaylistId =
				"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID"; // const

		// Broadcast actions.
		protected static final String kPlaylistError =
				kPlaylistManagerPrefix + "broadcast.ERROR"; // const


	// ----------------------------------------------------------------------------------------------------------------


	private static Playlist currentPlaylist;
	/**
	 * Static, so it outlives each service instance. Expand and save requests always work on
	 * whatever was last loaded or expanded here.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	// Our ongoing use of loader and expander.  volatile because onDestroy is called on another thread.
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	// Broadcast manager to send updates on playlist state.
	private LocalBroadcastManager broadcastManager;

	/**
	 * Held in memory for broadcasts and also persisted by setStatus, so the static status checks
	 * still see it after the service stops.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// --------------------------------------------------------------------------------------------

	public Audio113960_PlaylistManager() {
		super("Audio113960_PlaylistManager"); // Call our parent's (IntentService) constructor.
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// --------------------------------------------------------------------------------------------

	// Stops loading or expanding that may still be running on the worker thread.
	@Override
	public void onDestroy() {
		// A loader running under SAVING status is left alone, so the file write finishes. In any
		// other status, a loading or saving loader is marked cancelled.
		if ( (status == PlaylistStatus.SAVING)== false) {
			if ( (loader != null) && (loader.isRunning()
					|| loader.isPending()) ) loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status.
		if ( (expander != null) && (expander.isPending()
				|| expander.isRunning()) ) expander.cancel();

		super.onDestroy();
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Here we can respond to commands to cancel, etc.
		if ( (intent != null) && (kCancel.equals(intent.getAction())) ) {
			// Never reset, so every later load or expand request in this instance ends as
			// cancelled. It is volatile so the worker thread sees it.
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// Cancel intents are still queued and reach onHandleIntent, where that branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();

		if (kLoadPlaylist.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// Load intent with filename to load, and a max age parameter causing rejection of the playlist record if it's too old.

			String filename = intent.getStringExtra(kPlaylistFilename);
			// A missing extra gives 86,400,000 ms (24 × 60 × 60 × 1000). createLoadIntent passes
			// 0, which turns the age check off.
			long maxAge = intent.getLongExtra(kPlaylistMaxAgeMilliSecs, 24L * 60L * 60L * 1000L); // Default max age: one day.
			Playlist playlist = null;

			// A null or empty filename ends as ERROR_LOADING with an error broadcast, and nothing
			// is loaded.
			if ( (filename != null) && (filename.equals("") == false) ) playlist = loadPlaylist(filename, maxAge);
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return; // Break out from here.
			}

			// A cancel that arrives during loading wins over a successful load: the result is
			// discarded and currentPlaylist is left as it was.
			if ( (cancelled) || 
					((loader != null) && (loader.isCancelled())) ||
					((expander != null) && (expander.isCancelled())) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return; // Break out from here.
			}

			if (playlist != null) {
				if (playlist != null) {

					Intent i = new Intent();

					i.setAction(kPlaylistLoaded);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set before the broadcast, so receivers that call getCurrentPlaylist get the
					// new playlist.
					currentPlaylist = playlist;

					// filename and playlist identity (its ID) go into the extras of the intent.
					i.putExtra(kPlaylistFilename, filename);
					i.putExtra(kPlaylistId, playlist.id);

					broadcastManager.sendBroadcast(i);
				}
			}
			else {
				// The status extra tells why: NOT_FOUND, STALE, ERROR_LOADING, or still LOADING
				// when the loader reported failure.
				Intent i = new Intent();

				i.setAction(kPlaylistNotLoaded);
				i.addCategory(Intent.CATEGORY_DEFAULT);

				// Extra parameters to action: status and filename of the playlist that could not be loaded.
				i.putExtra(kStatus, status.name());
				i.putExtra(kPlaylistFilename, filename);

				broadcastManager.sendBroadcast(i);
			}
		}

		else if (kExpandPlaylist.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expands the loaded playlist with the string array resources whose ids come in the extras.

			Playlist playlist = null;
			String playlistId = null;

			// A missing extra gives 0, and getStringArray(0) throws Resources.NotFoundException,
			// so all four ids must be passed.
			int filesResId = intent.getIntExtra(kPlaylistFilesResId, 0);
			int titlesResId = intent.getIntExtra(kPlaylistTitlesResId, 0);
			int descriptionsResId = intent.getIntExtra(kPlaylistDescriptionsResId, 0);
			int trackTypesResId = intent.getIntExtra(kPlaylistTrackTypesResId, 0);

			// Expands the playlist held in memory. With nothing loaded or expanded before, the
			// request ends as ERROR_EXPANDING.
			Playlist sourcePlaylist = currentPlaylist;
			playlist = sourcePlaylist;
			if (playlist != null) playlistId = playlist.id;
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, (String)null);
				return;
			}


			// A null filename passes the empty check below. If saving was requested, savePlaylist
			// rejects it and broadcasts ERROR_SAVING.
			String filename = intent.getStringExtra(kPlaylistFilename);

			// Save afterwards only if requested and the filename is not empty.
			boolean saveAfterExpanding = ( ("".equals(filename) == false) && (intent.getBooleanExtra(kSaveAfterExpanding, false)) );

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, playlist.id);
				playlist = null;
				return;
			}

			else if (playlist != null) {
				// Set up resources for files, titles, descriptions, and track types.
				Resources res = getResources();
				if (res != null) {
					// Kept in the field, so onDestroy and cancel requests can reach it while
					// expand() runs.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String files[] = res.getStringArray(filesResId);
						String titles[] = res.getStringArray(titlesResId);
						String descriptions[] = res.getStringArray(descriptionsResId);
						String trackTypes[] = res.getStringArray(trackTypesResId);

						// Copied from the source, so the expanded playlist keeps its author,
						// language, publisher and version.
						expander.author = playlist.author;
						expander.language = playlist.language;
						expander.description = playlist.description;
						expander.version = playlist.version;
						expander.path = playlist.path;

						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
					else playlist = null;
				}
				else playlist = null;
			}

			// Checked even when expand() returned a playlist; a cancel during expansion discards
			// the result.
			if ( (expander != null) && (expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, playlistId);
				return; // Break out from here.
			}


			if (playlist != null) { 
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, playlistId);
				return; // Break out from here.
			}


			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the playlist as it was before expanding; the expanded one
				// becomes currentPlaylist below.
				AudioService.onPlaylistExpanded(sourcePlaylist);
			}

			// Notify other components that we have expanded a playlist.
			if (playlist != null) {
				Intent i = new Intent();

				i.setAction(kPlaylistExpanded);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				
				currentPlaylist = playlist;

				// The identity (its ID) of the expanded playlist goes into the extras of the intent.
				i.putExtra(kPlaylistId, playlist.id);

				broadcastManager.sendBroadcast(i);
			}

			// Runs after the expanded broadcast, so a failed save sends its error broadcast after
			// the success one.
			if (saveAfterExpanding) savePlaylist(playlist, filename);
		}

		else if (kSavePlaylist.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Save the current playlist to the given file.

			String filename = intent.getStringExtra(kPlaylistFilename);
			// Saves whatever is in memory; with nothing there, the request ends as ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			savePlaylist(playlist, filename);
		}

		else if (kCancel.equals(action)) {
			// Handled in onStartCommand.
		}
	}
	
	// --------------------------------------------------------------------------------------------
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist restoredPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from the start of this load back to
				// loader.savedTime.
				long fileTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves the status at LOADING and returns null.
				if (loader.isCancelled() ||
						loader.hasFailed()) {
				} else {
					// Compare age to max age, if any, to determine if we
					// should use the loaded playlist record at all.
					long age = fileTime - loader.timestamp;
					// maxAge of 0 or less accepts any age. Otherwise a negative age also counts as
					// stale. Example: maxAge 86,400,000 and a record 25 hours old (90,000,000 ms)
					// gives STALE and null.
					if ( (maxAge > 0) &&
							((age < 0) || (age > maxAge)) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						restoredPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(restoredPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return restoredPlaylist;
	}

	// --------------------------------------------------------------------------------------------

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && ("".equals(filename) == false)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader takes over the loader field, so a cancel request marks it CANCELLED
			// too.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent i = new Intent();

				i.setAction(kPlaylistSaved);
				i.addCategory(Intent.CATEGORY_DEFAULT);

				// The filename of the saved playlist goes into the extras of the intent.
				i.putExtra(kPlaylistFilename, filename);

				broadcastManager.sendBroadcast(i);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// --------------------------------------------------------------------------------------------

	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously on the worker thread, so getStatus sees the new value as
		// soon as this returns.
		this.status = status;

		// Write the name of the status to a persistent location.
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113960.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	// --------------------------------------------------------------------------------------------

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113960.PlaylistManager", Context.MODE_PRIVATE);
		if ( (prefs != null) &&
				(prefs.contains("STATUS")) ) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// --------------------------------------------------------------------------------------------

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	// --------------------------------------------------------------------------------------------

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// SAVING does not count as busy here.
		return ( (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING) );
	}

	// --------------------------------------------------------------------------------------------

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ( (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING) );
	}

	// --------------------------------------------------------------------------------------------

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadPlaylistIntent = new Intent(kLoadPlaylist, null, context, Audio113960_PlaylistManager.class);

		loadPlaylistIntent.putExtra(kPlaylistFilename, filename);
		// 0 overrides the one-day default and disables the age check.
		loadPlaylistIntent.putExtra(kPlaylistMaxAgeMilliSecs, 0L); // Zero means no age limit.

		return loadPlaylistIntent;
	}

	// --------------------------------------------------------------------------------------------

	private void broadcastError(String filename, String playlistId) {
		Intent notifyFailedIntent = new Intent();

		notifyFailedIntent.setAction(kPlaylistError);
		notifyFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Extra parameters to action: status, filename and playlist identity (its ID) of playlist that could not be loaded, expanded or saved.
		notifyFailedIntent.putExtra(kStatus, status.name());
		if (filename != null) notifyFailedIntent.putExtra(kPlaylistFilename, filename);
		if (playlistId != null) notifyFailedIntent.putExtra(kPlaylistId, playlistId);

		broadcastManager.sendBroadcast(notifyFailedIntent);
	}
}
