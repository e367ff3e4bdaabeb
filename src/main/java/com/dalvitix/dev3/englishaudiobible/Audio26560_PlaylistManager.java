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

//	This service loads, expands and saves playlist data in the background
public class Audio26560_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives this service: IntentService stops itself once its queue is
	 * empty, and the next request runs on a new instance. LOAD, EXPAND and SAVE all pass the
	 * playlist along through this field.
	 */
	private static Playlist currentPlaylist;



	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread, while
	 * onHandleIntent() reads and replaces these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;
	/**
	 * Also used as the SharedPreferences file name for the stored status, and as the prefix from
	 * getActionPrefix(). Changing it changes both.
	 */
	private static final String PACKAGE = "com.dalvitix.dev3.englishaudiobible.Audio26560.PlaylistManager";
	private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

//	Status intent broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED =
			PACKAGE + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			PACKAGE + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			PACKAGE + ".broadcast.ERROR";

	private static final String FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	private static final String SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio26560_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio26560_PlaylistManager");
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
//		Not cancelled while saving
		if (status != PlaylistStatus.SAVING) {
			// While SAVING, the loader is left alone, so a save that is in progress is not marked
			// cancelled.
			if (fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
//		Expander is cancelled unconditionally
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

//	Cancel requests are handled here, before they reach the worker queue
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread, so a CANCEL takes effect while a LOAD or EXPAND is still
		// running on the worker, instead of waiting behind it. The intent is still queued through
		// super, and onHandleIntent() ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() with no start id stops the service whatever requests are still
				// pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME);
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
				// is absent. createLoadIntent() always sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);	//	uses 24 hrs as default max age

				if (filename != null && !"".equals(filename)) {
//					The returned playlist is null unless the cached file is fresh enough
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after loading has finished, so a playlist loaded just before a
					// cancel is dropped and currentPlaylist keeps its old value.
					if (!cancelled && ((fileLoader == null) || (!fileLoader.isCancelled()))
							&& ((expander == null) || (!expander.isCancelled()))) {
						if (loadedPlaylist != null) {
//							Playlist has been successfully loaded; success message is broadcast
							if (loadedPlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;

//								Broadcast extras
								broadcast.putExtra(FILENAME, filename);
								broadcast.putExtra(PLAYLIST_ID, loadedPlaylist.id);

								broadcaster.sendBroadcast(broadcast);
							}
						} else {
//							If the load request resulted to a null playlist, check the status
//							and create a broadcast using the information
							final Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
							// The status is whatever loadPlaylist() left: STALE, NOT_FOUND or
							// ERROR_LOADING. It is still LOADING if the loader reported cancelled
							// or failed without throwing, and FRESH if load() returned null.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(FILENAME, filename);

							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Also reached with a null filename, in which case broadcastError() leaves out
					// the FILENAME extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
//			Expansion
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

//				Set initial values to 0 so that resources will not be loaded if
//				specific values for them were not set
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename;
				boolean saveAfterExpanding = false;

				// Read once, so the template stays the same for the whole expansion even if
				// currentPlaylist is replaced meanwhile.
				final Playlist templatePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (templatePlaylist != null) {
					final String playlistId = templatePlaylist.id;
					filesResId = intent.getIntExtra(FILES_RES_ID, filesResId);
					titlesResId = intent.getIntExtra(TITLES_RES_ID, titlesResId);
					descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, descriptionsResId);
					trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, trackTypesResId);
					filename = intent.getStringExtra(FILENAME);
					// A missing FILENAME (null) still lets the save flag through. savePlaylist()
					// then rejects the null name and broadcasts an ERROR.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, templatePlaylist.id);
						return;
					} else if (templatePlaylist != null) {
						final Resources resources = getResources();
						
						if (resources != null) {
							// The expander is stored in the field before it builds, so CANCEL or
							// onDestroy() can reach this expander while it runs.
							expander = new Playlist.PlaylistExpander
									(templatePlaylist.id, templatePlaylist.folder);
							
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(trackTypesResId);
								// The template's entries are set on the expander before
								// withEntries() receives the arrays read from resources.
								expander.files = templatePlaylist.files;
								expander.titles = templatePlaylist.titles;
								expander.descriptions = templatePlaylist.descriptions;
								expander.trackTypes = templatePlaylist.trackTypes;
								
//								Playlist is expanded by adding the file names, titles, descriptions and types arrays
								expander.path = templatePlaylist.path;
								expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

//					The expander may have been cancelled while it was expanding
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					} else if (expandedPlaylist != null) {
//						Original playlist has been replaced by an expanded version
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the template playlist, and this happens before
						// currentPlaylist is switched to the expanded one.
						AudioService.onPlaylistExpanded(templatePlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
															
							broadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
	
						// The save runs after the EXPANDED broadcast, so SAVED or ERROR always
						// arrives after EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {	//	Expansion result is null; error message is broadcast
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String)null);
				}
			}
		
//			Save current playlist -- always saves the cached playlist (an expanded playlist should have at
//			this point replaced the originally loaded playlist if expansion has taken place)
			else if (ACTION_SAVE.equals(action)) {
				final String filename;
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(FILENAME);
				// Saves whatever currentPlaylist holds when this intent is handled. A null
				// playlist or a missing or empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
//				Cancellation is handled in onStartCommand()
			}
		}
	}

//	Called by onHandleIntent()
//	Loads the playlist from the cached file. If a maximum age is set and the
//	file is older than that, the status is set to STALE and no playlist is returned.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		long age;
		// A new loader for every load, kept in the field so CANCEL can mark it while prepare() or
		// load() runs.
		fileLoader = new Playlist.PlaylistLoader();
		
		if (fileLoader != null) {
			try {
//				Save the current time when starting to load the file
				final long timeNow = System.currentTimeMillis();
				
//				Prepares loading from the file; must be called before load()
				fileLoader.load(this, filename);
				
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
//					Determine the age of the file
					age = timeNow - fileLoader.timestamp;
//					File is fresh enough, or no maximum age was set
					if (maxAgeMillisecs <= 0 || ((age >= 0 && age <= maxAgeMillisecs))) {
						playlist = fileLoader.getPlaylist(this);
						// FRESH is set even if load() returns null. The caller then broadcasts
						// NOT_LOADED with status FRESH.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
//						Playlist is too old; let the caller determine how to proceed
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
		return playlist;
	}

//	Called by onHandleIntent()
//	Saves playlist to a cached file
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field means onDestroy() sees this loader, and with status SAVING it
			// leaves the loader alone.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra(FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				// Returning here skips the error broadcast below.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status is kept both in the field and in SharedPreferences, so other components can read
	 * it through getStatus() without the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = 
				getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so anyone receiving the broadcast sent afterwards
				// already reads the new status.
				editor.commit();
			}
		}
	}
	
//	Shows playlist status while caller was executing, for example, while playlist was executing expansion
	static PlaylistStatus getStatus(final ContextWrapper context) {
		final SharedPreferences prefs = 
				context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf() throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			status = (PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

//	Static methods for creating Intents

//	Creates an Intent for loading a playlist from a cached file
	static Intent createLoadIntent(Context context, String resourceFilename) {
		final Intent intent = new Intent(Audio26560_PlaylistManager.ACTION_LOAD, null, context,
				Audio26560_PlaylistManager.class);
		intent.putExtra(FILENAME, resourceFilename);
//		A max file age of 0 ms means the file never counts as stale
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Every ACTION_ and BROADCAST_ name starts with this prefix. The extra keys do not.
	 */
	public static String getActionPrefix() {
		return PACKAGE + ".";
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so setStatus() must run before this call for the
	 * broadcast to describe the failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
}
