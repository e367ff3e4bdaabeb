/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager. onHandleIntent
 * dispatches on the intent action. A load goes through loadPlaylist; an expand builds a
 * PlaylistExpander from string-array resources and the static current playlist; a save, whether
 * requested directly or after expanding, goes through savePlaylist. A cancel intent is caught in
 * onStartCommand on the main thread, so it can flag the live loader or expander while the worker
 * is busy. Every step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, which the static getStatus helpers read from other components.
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
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio26561_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate; every broadcast method relies on it, so none may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** the currently loaded playlist */
	private static Playlist currentPlaylist;

	/**
	 * Replaced by each load and by each save, and volatile so a main-thread cancel reaches the
	 * instance the worker is currently using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by the expand branch so onStartCommand and onDestroy can cancel an expansion that is in
	 * progress.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set to true by ACTION_CANCEL in onStartCommand, then read by the load and expand branches on
	 * the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so this playlist is shared by every service instance and caller; the expand and save
	 * actions both read it.
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio26561_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio26561.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day; this is the load age limit when an
	 * intent carries no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
	/**
	 * Extra keys use their own prefix rather than ACTION_PREFIX, so they must always be built from
	 * these constants.
	 */
	private static final String EXTRA_PREFIX = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public Audio26561_PlaylistManager() {
		// The name given to super becomes the name of the worker thread.
		super("Audio26561_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the save loader, so it is left alone and the save
		// can finish; an active expander is cancelled in every case.
		if( status != PlaylistStatus.SAVING ) {
			if( this.loader != null && ( this.loader.isRunning() || this.loader.isPending() ) ) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if( this.expander != null && ( this.expander.isPending() || this.expander.isRunning() ) ) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId ) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect even
		// while an earlier request is still being handled. The cancel intent is still passed to
		// super and later reaches onHandleIntent, where it does nothing.
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_CANCEL.equals( action ) ) {
				this.cancelled = true;
				if( loader != null ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if( expander != null ) expander.cancel();
				// Stopping the service leads to onDestroy, which runs the cancellation checks
				// again.
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 *
	 * @param intent    {@link Intent} object that specifies what this service
	 *                  should do. Its {@link Intent#getAction()} is one of
	 *                  {@link #ACTION_LOAD}, {@link #ACTION_EXPAND},
	 *                  {@link #ACTION_SAVE} or {@link #ACTION_CANCEL}.
	 */
	@Override
	protected void onHandleIntent( final Intent intent ) {
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_LOAD.equals( action ) ) {
				// LOADING is set before the filename is checked, so a missing or empty filename
				// shows LOADING briefly and then ERROR_LOADING.
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// createLoadIntent sends 0, which turns off the age check; only intents without
				// the extra get the one-day default.
				final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE );
				if( filename != null && !"".equals(filename) ) {
					final Playlist playlist = loadPlaylist( filename, maxAge );

					// Cancellation from any of the three sources wins over a loaded playlist, and
					// it is reported as an ERROR broadcast whose status is CANCELLED_LOADING.
					if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						// cancelled loading; do not broadcast PLAYLIST_NOT_LOADED
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if( playlist != null ) {
						sendPlaylistLoaded( filename, playlist );
					}
					else {
						// Here the status extra says why loading failed: NOT_FOUND, STALE or
						// ERROR_LOADING. It stays LOADING if the loader reported hasFailed.
						sendPlaylistNotLoaded( filename );
					}
				}
				else {
					// no filename given, broadcast error
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				// Expansion works on the static current playlist, so a successful load or a
				// setCurrentPlaylist call must come first.
				final Playlist playlist = currentPlaylist;
				if( playlist != null ) {
					// The id is captured up front so that every error broadcast below can name the
					// playlist.
					final String intentPlaylistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Callers must supply all four ids. A missing extra gives 0, which is not a
					// valid resource id, so getStringArray would throw.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A save follows only if the flag is set and the filename is not empty. A null
					// filename still passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

					// cancelled before the expander was created
					if( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return ;
					}
					else if( playlist != null ) {
						final Resources r = this.getResources();
						if( r != null ) {
							// The expander is stored in the field before the long expand call so a
							// concurrent cancel can reach it.
							expander = new Playlist.PlaylistExpander( playlist.id, playlist.title);
							if( expander != null ) {
								final String[] files = r.getStringArray( filesResId );
								final String[] titles = r.getStringArray( titlesResId );
								final String[] descriptions = r.getStringArray( descriptionsResId );
								final String[] trackTypes = r.getStringArray( trackTypesResId );
								// Album art and path are copied from the source playlist so the
								// built playlist keeps them.
								expander.albumArtFiles = playlist.albumArtFiles;
								expander.albumArtFilenames = playlist.albumArtFilenames;
								expander.albumArtAttributions = playlist.albumArtAttributions;
								expander.artStorageUrlOverride = playlist.artStorageUrlOverride;
								expander.path = playlist.path;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expansion overrides any result; the expanded playlist is
					// then neither published nor saved.
					if( expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, intentPlaylistId );
					}
					else {
						if( expandedPlaylist != null ) {
							setStatus( PlaylistStatus.EXPANDED );

							// Notify AudioService of the playlist that was expanded
							AudioService.onPlaylistExpanded( playlist );

							// This broadcast goes out before any save, so listeners get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
							sendPlaylistExpanded( expandedPlaylist );

							if( saveAfterExpanding ) {
								savePlaylist( expandedPlaylist, filename );
							}
						}
						else {
							setStatus( PlaylistStatus.ERROR_EXPANDING );

							broadcastError( null, intentPlaylistId );
						}
					}
				}
				else {
					// There was no current playlist to expand, so the error broadcast carries
					// neither a filename nor an id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				// Saves whatever playlist is current at this moment, whether or not it has been
				// expanded.
				final Playlist expandedPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( expandedPlaylist, filename );
			}
			else if( ACTION_CANCEL.equals( action ) ) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the load is not cancelled, does not fail and is fresh enough.
	 * On the way it sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and sets nothing when the
	 * loader reports hasFailed.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAge ) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if( loader != null ) {
			try {
				// The time is read before loading, so the time the load takes does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if( !loader.isCancelled() && !loader.hasFailed() ) {
					final long age = now - loader.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// the age exceeds the limit, so the result is STALE and null. A negative age,
					// from a timestamp in the future, is also stale unless maxAge is 0 or less.
					if( maxAge <= 0 || ( age >= 0 && age <= maxAge ) ) {
						playlist = loader.getPlaylist(this);
						setStatus( PlaylistStatus.FRESH );

						// AudioService hears of the playlist here, before the caller's
						// sendPlaylistLoaded updates currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else setStatus( PlaylistStatus.STALE );
				}
			}
			catch( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	private void savePlaylist( final Playlist playlist, final String filename ) {
		boolean error = false;
		if( playlist != null && filename != null && !"".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );

			// The loader field now holds a save loader; onDestroy skips cancelling it while the
			// status is SAVING.
			this.loader = new Playlist.PlaylistLoader( playlist );
			if( loader == null ) return;

			try {
				loader.save(this, filename);
				setStatus( PlaylistStatus.SAVED );
				// Broadcast successful save
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		else error = true;
		if( error ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			// An invalid argument and an IOException both end here, with status ERROR_SAVING and
			// the filename attached.
			broadcastError( filename, null );
		}
	}

	private void setStatus( final PlaylistStatus status ) {
		this.status = status;
		// commit writes synchronously, so once setStatus returns, getStatus in another component
		// sees the new value.
		final SharedPreferences prefs = this.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if( prefs != null ) {
			final SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString(STATUS_PREFS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status is stored in preferences, so it outlives the service instance; it is UNKNOWN only
	 * if no status has ever been written.
	 */
	static PlaylistStatus getStatus( final ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if( prefs != null && prefs.contains( STATUS_PREFS_KEY ) ) {
			// valueOf would throw for a stored string that is not a constant name; only setStatus
			// writes this key, and it writes status.name().
			status = PlaylistStatus.valueOf( prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()) );
		}
		return status;
	}

	static boolean isExpanding( final ContextWrapper context ) {
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( final ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( final ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The preferences file name is ACTION_PREFIX without its trailing dot.
	 */
	private static final String STATUS_PREFS_NAME = ACTION_PREFIX.substring( 0, ACTION_PREFIX.length()-1 );
	private static final String STATUS_PREFS_KEY = "STATUS";

	/**
	 * Builds a load request that accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent( final Context context, final String filename ) {
		// A max age of 0 accepts the saved playlist whatever its age
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio26561_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastError( final String filename, final String intentPlaylistId ) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra lets receivers tell a cancel from a real failure, since both arrive as
		// BROADCAST_ERROR.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if( filename != null ) intent.putExtra(EXTRA_FILENAME, filename);
		if( intentPlaylistId != null ) intent.putExtra(EXTRA_PLAYLIST_ID, intentPlaylistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistLoaded( final String filename, final Playlist playlist ) {
		if( playlist != null ) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is replaced before the broadcast, so receivers that call
			// getCurrentPlaylist get the new one.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendPlaylistNotLoaded( final String filename ) {
		// Broadcast that the playlist could not be loaded
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status explains why loading failed; see the load branch for the values it can take.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistExpanded( final Playlist expandedPlaylist ) {
		if( expandedPlaylist != null ) {
			// Broadcast successful expansion
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with a load, the expanded playlist becomes current before listeners are told.
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Exposes the shared prefix that the action names and the status preferences file name are
	 * built from.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
