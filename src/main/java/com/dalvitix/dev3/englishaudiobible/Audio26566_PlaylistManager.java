/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and reports each outcome as a local broadcast. Requests are named by getActionPrefix() plus a
 * suffix such as "action.LOAD". The latest status is kept in a volatile field and also written to
 * private shared preferences, so other components can query it through the static helpers. The
 * playlist produced by a load or an expansion is kept in a static field; EXPAND and SAVE both work
 * on whatever that field holds. CANCEL is acted on in onStartCommand, because onHandleIntent would
 * only reach it after the current request finished.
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

public class Audio26566_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name is this prefix plus a suffix, for example prefix +
	 * "broadcast.ERROR".
	 */
	public static String getActionPrefix() { return "com.dalvitix.dev3.englishaudiobible.Audio26566.PlaylistManager."; }
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread sets these while onStartCommand and onDestroy read them
	 * on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL request. LOAD checks it after loading and EXPAND checks it before
	 * building, so either reports a cancelled status instead of a result.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service, which stops between requests. broadcastPlaylist replaces
	 * it on each successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	public Audio26566_PlaylistManager() {
		super("Audio26566_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader created by savePlaylist is not flagged while saving; otherwise a pending or
		// running load is marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// Handled on the calling thread so it can reach a loader or expander that the worker
			// thread is still running. The intent is then queued as well, and onHandleIntent
			// ignores it.
			if((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();

			if((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				// The default is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms. createLoadIntent
				// passes 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if(fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is tested first because a cancelled load also returns null and
					// would otherwise be reported as not loaded.
					if(cancelled
						|| (loader != null && loader.isCancelled())
						|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if(playlist == null) {
						Intent responseIntent = new Intent();
						responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						responseIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
						responseIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(responseIntent);
					}
					else {
						broadcastPlaylist(playlist, fileName, getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					}
				}
			}
			
			else if((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static field so the whole expansion uses one playlist
				// even if the field is replaced meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				Resources resources;
				if(playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = playlistToExpand.id;

					// A missing extra gives 0, which is not a resource id, so getStringArray below
					// throws Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String fileName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
					// A null file name passes this check; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = intent.getBooleanExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(fileName);
					
					// Checked before any resources are read, so a cancel that arrived earlier
					// costs no work.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else { 
						if(playlistToExpand != null && (resources = getResources()) != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResourceId);
		
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								expander.imageUrl = playlistToExpand.imageUrl;
								
								expander.path = playlistToExpand.path;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeStrings)
									.build();
							}
						}
					}
					
					// The cancel check comes before the null check because a cancelled expansion
					// may also leave expandedPlaylist null.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist as it was before expansion.
						// broadcastPlaylist then makes the expanded one current.
						AudioService.onPlaylistExpanded(playlistToExpand);
						broadcastPlaylist(expandedPlaylist, null, getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");

						if(saveAfterExpanding) {
							// Saving comes after the EXPANDED broadcast, so receivers learn of the
							// expansion before the write starts.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
				}
			}
			
			else if((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current. If that is null, savePlaylist broadcasts
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			}

			else if((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
	 * enough; otherwise it returns null with the status already set. For example, with a max age
	 * of 86,400,000 ms and a timestamp 90,000,000 ms before now, the age is greater than the
	 * limit, so the result is STALE and null. A timestamp in the future gives a negative age and
	 * is also STALE. A max age of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Read before load, so the time spent reading the file is not counted in the age.
				long now = System.currentTimeMillis();			
				
				loader.load(Audio26566_PlaylistManager.this, fileName);
	
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(Audio26566_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Replaces loader with one wrapping the playlist, so onDestroy sees a saving loader. Success
	 * broadcasts PLAYLIST_SAVED and returns early. A null playlist, an empty name or an
	 * IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(Audio26566_PlaylistManager.this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent responseIntent = new Intent();
					responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					responseIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(responseIntent);
					return;
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so getStatus called from another component right afterwards
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio26566.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the stored status, or UNKNOWN if none was ever written. valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio26566.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			if(sharedPreferences.contains("STATUS")) {
				resultStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return resultStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates an intent for loading a playlist with the given fileName
	 * 
	 * @param context
	 * @param fileName
	 * 
	 * @return an Intent object
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// An explicit intent with no data URI, aimed at this service class.
		final Intent intent = new Intent(
			getActionPrefix() + "action.LOAD"
			, null
			, context
			, Audio26566_PlaylistManager.class
		);
		
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // don't check age
		
		return intent;
	}
	
	/**
	 * STATUS comes from the field, so each caller sets the status before calling this method.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null) {
			responseIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistId != null) {
			responseIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);
	}

	private void broadcastPlaylist(Playlist playlist, String fileName, String action) {
		if(playlist != null) {
			Intent responseIntent = new Intent();
			responseIntent.setAction(action);
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The static field is updated before sending, so a receiver calling getCurrentPlaylist
			// gets this playlist. The intent itself carries only its id.
			currentPlaylist = playlist;
			if(fileName != null) {
				responseIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", fileName);
			}
			responseIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			
			broadcastManager.sendBroadcast(responseIntent);
		}
	}
	
}
