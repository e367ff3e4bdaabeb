package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager loads, builds, and saves playlists.
 * This class is an IntentService, which means it uses a background thread for operations, 
 * which keeps it off the UI thread.
 */
public class Audio26578_PlaylistManager extends IntentService {
	
	/**
	 * PlaylistManager action strings.
	 * There are utility methods for creating Intents which use these.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio26578.PlaylistManager." ;
	/**
	 * Only action handled in onStartCommand on the main thread, so it reaches a load or expansion
	 * still running on the worker thread.
	 */
	public  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD" ;
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE" ;
	
	/**
	 * Utility function for getting the ACTION_PREFIX string.
	 * @return The ACTION_PREFIX String: "com.dalvitix.dev3.englishaudiobible.Audio26578.PlaylistManager."
	 */
	public  static String getActionPrefix() { return ACTION_PREFIX ; }
	
	/**
	 * Extra data sent to and from PlaylistManager broadcast Intents.
	 */
	private static final String EXTRA_PREFIX              = "com.dalvitix.dev3.englishaudiobible.PlaylistManager." ;
	// Filename of a stored playlist.
	public static final String   EXTRA_FILENAME           = EXTRA_PREFIX + "extra.FILENAME" ;
	/**
	 * Sent with loaded and expanded broadcasts, and with error broadcasts when an id is known.
	 */
	public static final String   EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "extra.PLAYLIST_ID" ;
	// Resource IDs of the string arrays with track file names, titles, descriptions and track types. 
	public static final String   EXTRA_FILES_RES_ID       = EXTRA_PREFIX + "extra.FILES_RES_ID" ;
	public static final String   EXTRA_TITLES_RES_ID      = EXTRA_PREFIX + "extra.TITLES_RES_ID" ;
	public static final String   EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID" ;
	public static final String   EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID" ;
	// Used with LOAD actions: maximum age of the stored playlist; 0 or less accepts any age. 
	public static final String   EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS" ;
	// Used with expand actions to say whether or not the expanded playlist should be saved.
	public static final String   EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING" ;
	/**
	 * Holds a PlaylistStatus name; PlaylistStatus.valueOf turns it back into the constant.
	 */
	public static final String   EXTRA_STATUS_            = EXTRA_PREFIX + "extra.STATUS" ;
	
	/**
	 * Broadcast actions for the PlaylistManager.
	 */
	private static final String BROADCAST_PREFIX          = ACTION_PREFIX + "broadcast." ;
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get these.
	 */
	public  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED" ;
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" ;
	public  static final String BROADCAST_PLAYLIST_EXPANDED= BROADCAST_PREFIX + "PLAYLIST_EXPANDED" ;
	public  static final String BROADCAST_PLAYLIST_SAVED   = BROADCAST_PREFIX + "PLAYLIST_SAVED" ;
	public  static final String BROADCAST_ERROR           = BROADCAST_PREFIX + "ERROR" ;
	
	/**
	 * Current playlist.
	 */
	private static Playlist currentPlaylist ;
	
	/**
	 * Current status of the playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
	
	/**
	 * Volatile because the worker thread writes these and the main thread reads them in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader   loader ;
	private volatile Playlist.PlaylistExpander expander ;
	private volatile boolean          cancelled ;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster ;

	/**
	 * Standard constructor.  Required by Android API.
	 */
	public Audio26578_PlaylistManager() {
		super("Audio26578_PlaylistManager") ;
	}

	/**
	 * Static, so the playlist outlives this service instance while the process lives.
	 */
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist ;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist ;
	}


	@Override
	public void onCreate() {
		super.onCreate();

		// get my local broadcast mgr
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance( this ) ;
	}
	

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loading or expanding work is cancelled.
		if ( status != PlaylistStatus.SAVING && loader != null && 
			 ( loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
		}
		if ( expander != null ) {
			if ( expander.isPending() || expander.isRunning()) {
				expander.cancel() ;
			}
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			String action = intent.getAction() ;
			// Runs before the intent is queued, so the flags are set while earlier work may still
			// be running.
			if ( ACTION_CANCEL.equals( action )) {
				// Flag the cancellation and stop any running load or expansion.
				cancelled = true ;
				if ( loader != null ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
				if ( expander != null) expander.cancel() ;

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * This method is called for every request to use the PlaylistManager. 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			Playlist playlist = null ;
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action )) {
				setStatus( PlaylistStatus.LOADING ) ;
				// default maximum age is one day
				final String filename = intent.getStringExtra( EXTRA_FILENAME ) ;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; createLoadIntent sends 0, which
				// accepts any age.
				final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L ) ;

				if ( filename != null && !"".equals( filename)) {
					playlist = loadPlaylist( filename, maxAgeMillisecs ) ;
					
					// All three flags are checked because cancel can set any of them while
					// loadPlaylist runs.
					if ( cancelled || ( loader != null && loader.isCancelled()) || 
							( expander != null && expander.isCancelled())) {
						setStatus( PlaylistStatus.CANCELLED_LOADING ) ;
						broadcastError( filename, null ) ;					
					}
					else if ( playlist != null ) {
						broadcastNewPlaylist( BROADCAST_PLAYLIST_LOADED, filename, playlist ) ;
					} 
					else {
						// nothing loaded: report the status (stale, not found, ...)
						Intent intentToBroadcast = new Intent() ;
						intentToBroadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED ) ;
						intentToBroadcast.addCategory( Intent.CATEGORY_DEFAULT ) ;
						// Status is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING when the loader reported failure without throwing.
						intentToBroadcast.putExtra( EXTRA_STATUS_  , status.name()) ;
						intentToBroadcast.putExtra( EXTRA_FILENAME, filename ) ;
						broadcaster.sendBroadcast( intentToBroadcast ) ;
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_LOADING ) ;
					broadcastError( filename, null) ;
				}
			} // end if ACTION_LOAD
			else if ( ACTION_EXPAND.equals( action )) {
				setStatus( PlaylistStatus.EXPANDING ) ;
				// Read once so the whole expansion works on one playlist even if the static field
				// is replaced meanwhile.
				final Playlist sourcePlaylist = currentPlaylist ;
				if ( sourcePlaylist != null ) {
					final String playlistId = sourcePlaylist.id ;
					
					// All four ids must be supplied; 0 is not a valid resource id for
					// getStringArray.
					final int     filesResId        = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 ) ;
					final int     titlesResId       = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 ) ;
					final int     descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 ) ;
					final int     trackTypesResId   = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 ) ;
					final String   filename           = intent.getStringExtra( EXTRA_FILENAME ) ;
					// Saving also needs a non-null filename, otherwise savePlaylist reports
					// ERROR_SAVING.
					final boolean  savePlaylistOrNot  = ( !"".equals( filename ) && 
							intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false )) ? true : false ;
					
					
					if ( cancelled ) { // check in between phases
						setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
						broadcastError( null, sourcePlaylist.id ) ;
						return ;
					}
					else if ( sourcePlaylist != null ) {
						final Resources resources = getResources() ;
						if ( resources != null ) {
							// Stored in the field before building so onStartCommand and onDestroy
							// can cancel it.
							expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.title ) ;
							if (expander != null ) {
								String[] files        = resources.getStringArray( filesResId ) ;
								String[] titles       = resources.getStringArray( titlesResId ) ;
								String[] descriptions = resources.getStringArray( descriptionsResId ) ;
								String[] trackTypes   = resources.getStringArray( trackTypesResId ) ;
								
								// seed in band data from Playlist we are working with.
								expander.description = sourcePlaylist.description ;
								expander.language    = sourcePlaylist.language ;
								expander.version     = sourcePlaylist.version ;
								expander.imageName   = sourcePlaylist.imageName ;
								expander.path = sourcePlaylist.path;
								
								// Build the track list and expand it into a playlist.
								playlist = expander.expand( files, titles, descriptions, trackTypes ).build() ;
							}
						}
					}
					
					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if( expander != null && expander.isCancelled()) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
						broadcastError( null, playlistId ) ;
					} 
					else if ( playlist != null ) {
						setStatus( PlaylistStatus.EXPANDED ) ;
					
						// Gets the source playlist; runs before broadcastNewPlaylist makes the
						// expanded one current.
						AudioService.onPlaylistExpanded( sourcePlaylist ) ;
						
						broadcastNewPlaylist( BROADCAST_PLAYLIST_EXPANDED, null, playlist ) ;
						// The expanded playlist is already current and broadcast, so a failed save
						// does not undo that.
						if ( savePlaylistOrNot ) {
							savePlaylist( playlist, filename ) ;
						}
					}
					else {
						// expansion produced no playlist
						setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
						broadcastError( null, playlistId ) ;
					}
				}
				else {
					// there is no current playlist to expand
					setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
					broadcastError( null, null ) ;
				}
			} // end if ACTION_EXPAND
			else if ( ACTION_SAVE.equals( action )) {
				setStatus( PlaylistStatus.SAVING ) ;
				final String filename = intent.getStringExtra( EXTRA_FILENAME ) ;
				
				// Writes whatever is current; a null playlist or null or empty filename ends in
				// ERROR_SAVING.
				Playlist playlistToWrite = currentPlaylist ;
				savePlaylist( playlistToWrite, filename ) ;
			}
			else if ( ACTION_CANCEL.equals( action )) {
				// cancellation is handled in onStartCommand
			}
		}
	} // end onHandleIntent

	
	/**
	 * Returns null when the file is stale, missing, unreadable or the load was cancelled; the
	 * status says which.
	 */
	private Playlist loadPlaylist( String filename, long maxAggePlaylistMillisecs ) {
		Playlist result = null ;
		// save ref to loader for other threads
		loader = new Playlist.PlaylistLoader() ;
		if ( loader != null ) {
			try {
				// Taken before loading so the load time does not add to the file's age.
				final long now = System.currentTimeMillis() ;
				loader.load( this, filename ) ;
				if ( !loader.isCancelled() && !loader.hasFailed()) {
					// Example: max age 86400000 and a file modified 90000000 ms ago is STALE; a
					// future timestamp, giving a negative age, is also STALE.
					final long fileAge = now - loader.timestamp ;
					if ( maxAggePlaylistMillisecs > 0 && 
						 ( fileAge < 0 || fileAge > maxAggePlaylistMillisecs )) {
						setStatus( PlaylistStatus.STALE ) ;
					}
					else {
						result = loader.getPlaylist( this ) ;
						setStatus( PlaylistStatus.FRESH ) ;
				
						// Only a fresh playlist reaches the AudioService.
						AudioService.onPlaylistLoaded( result ) ;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus( PlaylistStatus.NOT_FOUND ) ;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING ) ;
			}
		}
		
		return result ;
	}
	
	/**
	 * Replaces the loader field with a saving loader, so onDestroy sees it as saving and leaves it
	 * alone.
	 */
	private void savePlaylist( Playlist playlistToWrite, String filename ) {
		if ( playlistToWrite != null 
		  && filename != null 
		  && !"".equals( filename )) {
			setStatus( PlaylistStatus.SAVING ) ;
			loader = new Playlist.PlaylistLoader( playlistToWrite ) ;
			if ( loader != null ) {
				try {
					loader.save( this, filename ) ;
					setStatus( PlaylistStatus.SAVED ) ;
					Intent intentToBroadcast = new Intent() ;
					intentToBroadcast.setAction( BROADCAST_PLAYLIST_SAVED ) ;
					intentToBroadcast.addCategory( Intent.CATEGORY_DEFAULT ) ;
					intentToBroadcast.putExtra( EXTRA_FILENAME, filename ) ;
					broadcaster.sendBroadcast( intentToBroadcast ) ;
					return ;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Every path that does not return after a successful save ends here.
		setStatus( PlaylistStatus.ERROR_SAVING ) ;
		broadcastError( filename, null ) ;
	}
	
	/**
	 * Status is kept in the field and in shared preferences, so the static getters work from other
	 * components.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status ;
		
		android.content.SharedPreferences prefs = 
				this.getSharedPreferences( "com.dalvitix.dev3.englishaudiobible.Audio26578.PlaylistManager", 
										Context.MODE_PRIVATE ) ;
		if ( prefs != null ) {
			SharedPreferences.Editor prefsEditor = prefs.edit() ;
			if ( prefsEditor != null ) {
				prefsEditor.putString( "STATUS", status.name()) ;
				// commit writes synchronously, so getStatus sees the new value once this returns.
				prefsEditor.commit() ;
			}
		}
	}

	/**
	 * Get the play list manager's current status, as stored in shared preferences.
	 * 
	 * @param context Context used to open the shared preferences.
	 * @return The stored status, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		// Must match the preference name and key used in setStatus.
		final String PREFS_NAME   = "com.dalvitix.dev3.englishaudiobible.Audio26578.PlaylistManager" ;
		final String PREFS_STATUS = "STATUS" ;
		PlaylistStatus result = PlaylistStatus.UNKNOWN ;

		android.content.SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE ) ;
		if ( prefs != null 
		&& prefs.contains( PREFS_STATUS  )) {
			String statusName = prefs.getString( PREFS_STATUS , PlaylistStatus.UNKNOWN.name()) ; 
			// The stored name must match a PlaylistStatus constant, or valueOf throws; renaming a
			// constant affects stored values.
			result = PlaylistStatus.valueOf( statusName ) ;
		}
		
		return result ;
	}
	
	/**
	 * Reads the stored status, not the service field, so it works without a service instance.
	 */
	static boolean isExpanding( ContextWrapper context ) {
		return ( PlaylistStatus.EXPANDING == getStatus( context )) ;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context ) ;
		return (( PlaylistStatus.LOADING   == status ) || 
				( PlaylistStatus.EXPANDING == status )) ;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context ) ;
		return (( PlaylistStatus.SAVING    == status ) || 
				( PlaylistStatus.EXPANDING == status )) ;
	}

	/**
	 * Convenience method for creating a load intent.
	 * @param context Context to use in the constructor.
	 * @param filename Name of the file to load.
	 * @return The properly formatted Intent to send to PlaylistManager's service. 
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent result = new Intent( ACTION_LOAD, // action
				null,                            // URI - none in this case
				context,       // Context to use to construct the Intent
				Audio26578_PlaylistManager.class ) ; // Class of the IntentService to pass the Intent to
		result.putExtra( EXTRA_FILENAME, filename ) ;
		// 0 turns off the age check, so any stored playlist loads.
		result.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L ) ;
	
		return result ;
	}
	

	/**
	 * Filename and id are added only when non-null; the status is always sent.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent intentToBroadcast = new Intent() ;
		intentToBroadcast.setAction( BROADCAST_ERROR ) ;
		intentToBroadcast.addCategory( Intent.CATEGORY_DEFAULT ) ;
		intentToBroadcast.putExtra( EXTRA_STATUS_  , status.name()) ;
		if ( filename != null ) intentToBroadcast.putExtra( EXTRA_FILENAME, filename ) ;
		if ( playlistId != null ) intentToBroadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId ) ;
		
		broadcaster.sendBroadcast( intentToBroadcast ) ;
	}
	
	
	private void broadcastNewPlaylist( String broadcastAction, String filename, Playlist playlist ) {
		if ( playlist != null ) {
			Intent intentToBroadcast = new Intent() ;
			intentToBroadcast.setAction( broadcastAction ) ;
			intentToBroadcast.addCategory( Intent.CATEGORY_DEFAULT ) ;
			// Set before broadcasting so receivers calling getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = playlist ;
			if ( filename != null ) intentToBroadcast.putExtra( EXTRA_FILENAME, filename ) ;
			// indicate the playlist id for things like compare
			intentToBroadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id ) ;
			broadcaster.sendBroadcast( intentToBroadcast ) ;
		}
	}
	
}
