/*
 * Runs playlist work on the IntentService worker thread. A load request reads a playlist file and
 * rejects it when it is older than a maximum age. An expand request builds a full playlist from
 * the current one plus four resource string arrays. A save request writes the current playlist to
 * a file. Outcomes go out as local broadcasts, and every status change is also committed to shared
 * preferences so the static helpers can report progress without binding to the service. The static
 * current playlist links the steps: load sets it, expand reads and replaces it, save reads it.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} to load, expand and save a {@link Playlist}.
 */
public class Audio26581_PlaylistManager
		extends IntentService
{
	/**
	 * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
	 * volatile; broadcastError also copies it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; the main thread may mark it cancelled while the worker
	 * is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance and is shared with callers through the
	 * accessors below.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Lets callers choose the playlist that a later expand or save request will act on.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@SuppressWarnings("unused")
	public Audio26581_PlaylistManager()
	{
		super("Audio26581_PlaylistManager");
	}

	@SuppressWarnings("UnusedDeclaration")
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every result and error leaves through this manager, so it must exist before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@SuppressWarnings("UnusedDeclaration")
	@Override
	public void onDestroy()
	{
		// While saving, the loader is the one writing the file, so it is left to finish; otherwise
		// a pending or running load is marked cancelled. The expander is cancelled in either case.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if ((loader.isPending()) || (loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@SuppressWarnings("UnusedDeclaration")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the running work at once instead of waiting behind it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		// Each intent, including a cancel, is still queued; when a cancel reaches onHandleIntent
		// it matches no action and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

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
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// loadPlaylist treats as no age limit.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// The flags may have been set from the main thread while loading, so they are
					// tested after loadPlaylist returns and take precedence over its result.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// The status extra tells receivers why no playlist came back: STALE,
						// NOT_FOUND or ERROR_LOADING. If the loader failed without throwing, the
						// status is still LOADING.
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
					else
					{
						// Playlist was loaded.
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Read once, so the checks and the metadata copy below use the same playlist even
				// if the static field is replaced meanwhile.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String expandedPlaylistId = unexpandedPlaylist.id;
					Playlist expandedPlaylist = null;
					// Absent resource ids default to 0, and getStringArray cannot resolve id 0, so
					// callers must supply all four arrays.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, but
					// savePlaylist then rejects it and broadcasts an error.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
						return;
					}
					else
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander keeps the id and title, copies the remaining metadata,
							// then builds the expanded playlist from the four arrays.
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null)
							{

								final String[] fileNames = res.getStringArray(filesId);
								final String[] trackTitles = res.getStringArray(titlesId);
								final String[] trackDescriptions = res.getStringArray(descriptionsId);
								final String[] trackTypeStrings = res.getStringArray(trackTypesId);
								expander.description = unexpandedPlaylist.description;
								expander.author = unexpandedPlaylist.author;
								expander.category = unexpandedPlaylist.category;
								expander.copyright = unexpandedPlaylist.copyright;
								expander.path = unexpandedPlaylist.path;
								expandedPlaylist = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypeStrings).build();
							}
						}
					}
					// Tested before the null check, so an expand cancelled from the main thread
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the unexpanded playlist before the static
						// field is replaced.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						if (expandedPlaylist != null)
						{
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so later save
							// requests write the expanded form.
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, saveFilename);
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist;
		loader = new Playlist.PlaylistLoader();
		playlist = null;
		if (loader != null)
		{
			try
			{
				// Taken before reading, so time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Reading was cancelled or interrupted, so don't check the file's age.
				}
				else
				{
					final long fileAge = now - loader.timestamp;
					// With the default one-day limit of 86,400,000 ms, a file stamped 90,000,000
					// ms ago is STALE and null is returned. A timestamp later than now, giving a
					// negative age, is also stale. A limit of 0 or less skips the check.
					if ((maxAgeMilliSecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMilliSecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The playlist is built only once the file is known to be fresh.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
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

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Any missing input skips straight to ERROR_SAVING and the error broadcast below.
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, so onDestroy sees this saving loader and, finding status
			// SAVING, leaves it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				// Returning here keeps a successful save from falling through to the error status
				// below.
				return;
			}
			catch (IOException e)
			{
				// A failed write falls through to ERROR_SAVING.
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// The preferences file is named by the action prefix minus its trailing dot; getStatus
		// builds the same name. commit writes synchronously, so a reader right after this call
		// sees the new value.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status from any context, even with the service stopped; it is UNKNOWN if
	 * nothing was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			// valueOf throws for a name that is not a PlaylistStatus constant, so only setStatus
			// should write this key.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (Audio26581_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus statusFromPrefs = getStatus(contextWrapper);
		return ((statusFromPrefs == PlaylistStatus.LOADING) || (statusFromPrefs == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus statusFromPrefs = getStatus(contextWrapper);
		return ((statusFromPrefs == PlaylistStatus.SAVING) || (statusFromPrefs == PlaylistStatus.EXPANDING));
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// NOTE: The new Intent does not call setData() to tie the intent to an
		// instance of this class via URI matching.

		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio26581_PlaylistManager.class);
		// A max age of 0 disables the staleness check, so this load accepts a file of any age.
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Carries the current status so receivers can tell a cancel from a failure; the filename and
	 * id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent i = new Intent();
		i.setAction(Audio26581_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio26581_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			i.putExtra(Audio26581_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			i.putExtra(Audio26581_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Also used, with its trailing dot removed, as the shared preferences file name.
	 */
	public static String getActionPrefix()
	{
		return "com.dalvitix.dev3.englishaudiobible.Audio26581.PlaylistManager.";
	}

	public static final String ACTION_LOAD = "com.dalvitix.dev3.englishaudiobible.Audio26581.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio26581.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.dalvitix.dev3.englishaudiobible.Audio26581.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio26581.PlaylistManager.action.CANCEL";
	/**
	 * Extra keys use a different prefix from the action strings, so they cannot be built from
	 * getActionPrefix.
	 */
	public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio26581.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev3.englishaudiobible.Audio26581.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev3.englishaudiobible.Audio26581.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio26581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.dalvitix.dev3.englishaudiobible.Audio26581.PlaylistManager.broadcast.ERROR";
}
