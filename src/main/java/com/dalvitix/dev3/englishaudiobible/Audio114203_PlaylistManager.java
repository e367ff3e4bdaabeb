/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Every step writes a PlaylistStatus both to a field and to
 * SharedPreferences, so other components can poll it through the static helpers. The static
 * current playlist is shared state: a successful load or expand replaces it, and expand and save
 * read it. A cancel intent is handled on the main thread in onStartCommand, where it flags the
 * loader or expander the worker is busy with.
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

public class Audio114203_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance and is shared with callers of the get and
	 * set helpers. It is replaced only after a load or expand succeeds.
	 */
	static private Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once cancelled, any later LOAD or EXPAND handled by this same
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Hold the most recent loader and expander so the main thread can reach and cancel the work
	 * that onHandleIntent is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Shared prefix for the action and broadcast names below, so each one is unique to this
	 * service.
	 */
	public static String getActionPrefix() { return "com.dalvitix.dev3.englishaudiobible.Audio114203.PlaylistManager."; }

	// Intent extras
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries status.name() in broadcasts so receivers can tell which step failed or why a
	 * playlist was not loaded.
	 */
	private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";

	// Actions
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Broadcast actions
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	public Audio114203_PlaylistManager()
	{
		super("Audio114203_PlaylistManager");
	}

	//--------------------------------------------------------------------------------------------------------
	// Intent helpers

	static void setCurrentPlaylist(Playlist p_playlist)
	{
		currentPlaylist = p_playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}

	//--------------------------------------------------------------------------------------------------------
	// Lifecycle

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// savePlaylist also stores its loader in the loader field, so loader cancellation is
		// skipped while saving to let a save in progress finish.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel any loading
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel any expanding
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent p_intent, int p_flags, int p_startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect even while the worker is still busy with an earlier intent.
		if (p_intent != null && ACTION_CANCEL.equals(p_intent.getAction()))
		{
			cancelled = true;

			// Cancel any loading or expanding
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		// The cancel intent is still passed on and queued, and onHandleIntent later treats it as a
		// no-op.
		return (super.onStartCommand(p_intent, p_flags, p_startId));
	}

	@Override
	protected void onHandleIntent(Intent p_intent)
	{
		if (p_intent != null)
		{
			final String action = p_intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = p_intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = p_intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after the load returns and wins over any result. An
					// expander left cancelled by an earlier expand also counts.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						final Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent);
					}
					else
						onPlaylistLoaded(playlist, filename);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot
				// change which playlist this expand works on.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist copy = null;

				if (playlist != null)
				{
					playlistId = playlist.id;

					// Each id defaults to 0 when its extra is missing.
					final int filesResId = p_intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = p_intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = p_intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = p_intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = p_intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, since "".equals(null) is false. In that
					// case savePlaylist later rejects it and sets ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(filename) &&
							 p_intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();

						if (resources != null)
						{
							// Stored in the field before expanding so that a cancel arriving on
							// the main thread can reach it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the source playlist's metadata so the expanded copy keeps
								// it.
								expander.title = playlist.title;
								expander.path = playlist.path;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.language = playlist.language;

								copy = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// As with loading, cancellation is checked first and wins over a non-null
					// copy.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (copy == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else
						onPlaylistExpanded(playlist, copy, filename, saveAfterExpanding);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = p_intent.getStringExtra(EXTRA_FILENAME);

				// Saves the shared current playlist, which is the expanded copy if an expand has
				// succeeded since the last load.
				savePlaylist(Audio114203_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String p_filename, long p_maxAgeMillisecs)
	{
		Playlist playlist = null;

		// Kept in the field rather than a local so that onStartCommand and onDestroy can flag it
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Captured before loading, so the age is measured from when the request began.
				final long now = System.currentTimeMillis();

				loader.load(this, p_filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: a timestamp 1000 ms before now gives an age of 1000, and with a
					// maximum of 86400000 the playlist counts as fresh. A timestamp later than now
					// gives a negative age, which is stale unless the maximum is 0 or less.
					final long ageMillisecs = now - loader.timestamp;

					// A max age of 0 or less means the playlist never goes stale
					if (p_maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= p_maxAgeMillisecs))
					{
						// Only the fresh path builds the playlist and tells AudioService. Every
						// other path returns null.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught ahead of IOException, its superclass, so a missing file gets its own
				// NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}

	private void savePlaylist(Playlist p_playlist, String p_filename)
	{
		// A null playlist and a null or empty filename are each rejected before any loader is
		// made.
		if (p_playlist == null || p_filename == null || "".equals(p_filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(p_filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// This loader wraps an existing playlist for writing. Storing it in the shared field
			// is why onDestroy leaves loader cancellation alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(p_playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, p_filename);
				// The SAVED broadcast is sent only when save returns without throwing.
				setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, p_filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(p_filename, null);
			}
		}
	}

	//--------------------------------------------------------------------------------------------------------
	// Getters/setters

	private void setStatus(PlaylistStatus p_status)
	{
		// commit() writes synchronously on the worker thread, so a getStatus call made right after
		// sees the new value.
		status = p_status;

		final SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio114203.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", p_status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Static so any context can poll the status. It returns UNKNOWN if no status was ever stored,
	 * and valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper p_context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = p_context.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio114203.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return (status);
	}

	//--------------------------------------------------------------------------------------------------------
	// Helpers

	static boolean isExpanding(ContextWrapper p_context)
	{
		// Reads the persisted status rather than the instance field, so it works without a
		// reference to the running service.
		return (getStatus(p_context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper p_context)
	{
		boolean loadingOrExpanding = false;

		final PlaylistStatus status = getStatus(p_context);

		loadingOrExpanding = (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);

		return (loadingOrExpanding);
	}

	static boolean isSavingOrExpanding(ContextWrapper p_context)
	{
		boolean savingOrExpanding = false;

		final PlaylistStatus status = getStatus(p_context);

		savingOrExpanding = (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);

		return (savingOrExpanding);
	}

	//--------------------------------------------------------------------------------------------------------
	// Helpers for creating PlaylistManager actions

	static Intent createLoadIntent(Context p_context, String p_filename)
	{
		// Max age 0 means a loaded playlist is never treated as stale.
		final Intent intent =
				new Intent(ACTION_LOAD, null, p_context, Audio114203_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, p_filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return (intent);
	}

	//--------------------------------------------------------------------------------------------------------
	// Broadcast helpers

	private void onPlaylistLoaded(Playlist p_playlist, String p_filename)
	{
		if (p_playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before the broadcast goes out, so a receiver calling
			// getCurrentPlaylist sees the new one.
			setCurrentPlaylist(p_playlist);
			intent.putExtra(EXTRA_FILENAME, p_filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, p_playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void onPlaylistExpanded(Playlist p_playlist, Playlist p_expandedPlaylist,
			String p_saveAfterExpandingFilename, boolean p_saveAfterExpanding)
	{
		if (p_playlist != null && p_expandedPlaylist != null)
		{
			// The status becomes EXPANDED before any save. An optional save then moves it on to
			// SAVING and then SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(p_playlist);
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(p_expandedPlaylist);
			intent.putExtra(EXTRA_PLAYLIST_ID, p_expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);

			if (p_saveAfterExpanding)
				savePlaylist(p_expandedPlaylist, p_saveAfterExpandingFilename);
		}
	}

	private void broadcastError(String p_filename, String p_playlistId)
	{
		// The filename and playlist id are added only when non-null, so receivers must allow for
		// either extra being missing.
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (p_filename != null)
			intent.putExtra(EXTRA_FILENAME, p_filename);
		if (p_playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, p_playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
