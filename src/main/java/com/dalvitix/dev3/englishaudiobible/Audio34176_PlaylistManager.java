/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through a
 * Playlist.PlaylistLoader, rejects it if it is older than the requested age, and publishes it as
 * the static current playlist. An expand takes that current playlist, fills it from four
 * string-array resources and can chain a save; a save writes the current playlist to a file. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, which the
 * static helpers read back. Cancel requests skip the queue: onStartCommand flags them on the
 * calling thread so the worker sees them between steps.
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

// Loads playlists in another thread

public class Audio34176_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names are built from this prefix, but the extras below spell out their
	 * own literal prefix, so changing it does not rename them.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio34176.PlaylistManager.";
	
	// Actions request by intents
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Results broadcast by intents
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	// Parameters for intents
	public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcasts copy its current name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Keep a reference to the playlist store and expander so we can cancel them
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * The worker reads it only after a load returns and before an expansion starts, so a cancel
	 * during a load is noticed once the load ends.
	 */
	private volatile boolean cancelled;	// Set when a cancel request arrives

	// Broadcasting status out
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives a single service instance: load and expand replace it, expand and
	 * save read it, and other classes reach it through the accessors below.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio34176_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * A constructor is required, and must call the super IntentService(String) constructor with a name for the worker thread.
	 */
	public Audio34176_PlaylistManager()
	{
		super("Audio34176_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through this instance, which is why it is fetched in
		// onCreate before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is not interrupted, so the file write can finish; a load or expansion in
		// progress is marked cancelled instead.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null)
			{
				if (playlistStore.isRunning() || playlistStore.isPending())
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel requests are handled here, outside the worker thread
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// The cancel intent is still passed to super below, so it also reaches onHandleIntent,
			// where it does nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service.
	 * When this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms is 24 × 60 × 60 × 1000; createLoadIntent sends 0 instead, which
				// turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);	// One day by default
				// A null or empty filename never reaches the loader and is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation can come from the flag, the loader or the expander field, so
					// all three are checked before any result is published.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null)
					{
						if (playlist != null)	// Could be missing 
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep a reference to this playlist
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The status sent here says why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever a prior load or setCurrentPlaylist left; if that is
				// null it is reported as ERROR_EXPANDING with neither filename nor id.
				Playlist incompletePlaylist = Audio34176_PlaylistManager.currentPlaylist;
				if (incompletePlaylist != null)
				{
					Playlist expandedPlaylist = null;
					String playlistId = incompletePlaylist.id;
					// Callers must supply all four ids; a missing one reads as 0, and
					// getStringArray throws Resources.NotFoundException for it.
					final int resId_strings_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resId_strings_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resId_strings_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resId_strings_trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					boolean saveAfter = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylist.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// A new expander is stored in the field before expansion so
							// onStartCommand can cancel it; it starts from the incomplete
							// playlist's id and title, and the lines below copy its layout fields.
							playlistExpander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.title);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(resId_strings_files);
								String[] titles = resources.getStringArray(resId_strings_titles);
								String[] descriptions = resources.getStringArray(resId_strings_descriptions);
								String[] tracks = resources.getStringArray(resId_strings_trackTypes);
								playlistExpander.startRow = incompletePlaylist.startRow;
								playlistExpander.fileDirectory = incompletePlaylist.fileDirectory;
								playlistExpander.fileExtension = incompletePlaylist.fileExtension;
								playlistExpander.mediaType = incompletePlaylist.mediaType;
								playlistExpander.path = incompletePlaylist.path;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, tracks).build();
							}
						}
					}
					// Checked after expansion so that a cancel arriving mid-run reports
					// CANCELLED_EXPANDING with the id captured before expansion started.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the incomplete playlist object, and this happens
						// before the shared reference is switched to the expanded one.
						AudioService.onPlaylistExpanded(incompletePlaylist);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep a reference to this playlist
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Save the expanded playlist if requested
						if (saveAfter)
						{
							// The save runs on the same worker thread right after the expanded
							// broadcast, so a receiver may see PLAYLIST_EXPANDED before the file
							// exists.
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set here even before the inputs are checked, so onDestroy will not
				// cancel the store while this request is under way.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null for a cancelled, failed, stale, missing or unreadable playlist; the status
	 * field tells the caller which case happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					// Example: maxAge 86,400,000 and a timestamp 25 hours old give an age of
					// 90,000,000, which is over the limit, so STALE is set and null is returned; a
					// timestamp in the future gives a negative age and is also stale.
					long age = currentTime - playlistStore.timestamp;
					// A maxAge of 0 or less accepts the playlist whatever its age
					if (maxAge > 0L && (age < 0L || age > maxAge))
					{
						// Playlist is too old according to caller
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told on the worker thread, before onHandleIntent
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// This catch must stay ahead of IOException, since FileNotFoundException is its
				// subclass and would otherwise never reach here.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early; invalid arguments and IOException
	 * both fall through to the ERROR_SAVING report at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced by a loader built from the playlist; onDestroy leaves it alone
			// while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
				return;
			try
			{
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				//Don't need to keep a reference to the playlist here, but can broadcast the filename
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so getStatus called from another component
	 * sees the new value as soon as this returns; the preferences name must match the one used in
	 * getStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio34176.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored; the stored string must name a PlaylistStatus
	 * constant, as valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio34176.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The returned intent still has to be passed to startService; its maxAge of 0 makes
	 * loadPlaylist accept a playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio34176_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);	// Always load if the user explicitly requests it
		return intent;
	}

	/**
	 * Sends the status current at the time of the call, so callers set the status first; null
	 * arguments are simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Exposes the prefix from which the action and broadcast names are built.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
