/*
 * Runs playlist load, expand and save requests one at a time on a background worker. Each outcome
 * goes out as a local broadcast, and each step's status is kept in private shared preferences so
 * any component can poll it. A load reads a saved playlist and accepts it only if its age is
 * within the requested limit. An expansion builds a full playlist from the current playlist plus
 * four string-array resources, and a save writes a playlist to a file. The static current playlist
 * links the steps: a successful load or expansion replaces it, and expansion and save read it,
 * while a cancel request is acted on at once on the main thread.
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

public class Audio113410_PlaylistManager extends IntentService
{
	/**
	 * Prefix of the broadcast action names built below; getActionPrefix exposes it so receivers
	 * can match those names.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager.";
	private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager";

	private static final String ACTION_LOAD = "com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.dalvitix.dev3.englishaudiobible.Audio113410.PlaylistManager.action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String SP_KEY_STATUS = "STATUS";

	static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by every instance and caller in the process; it is the playlist that EXPAND and SAVE
	 * work on, and a successful load or expansion replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Last status passed to setStatus, copied into error and not-loaded broadcasts; the volatile
	 * fields here are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel request and never reset, so once set, every later LOAD or EXPAND this
	 * instance handles ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio113410_PlaylistManager()
	{
		super("Audio113410_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader still running or pending is marked cancelled, except while saving, so a write
		// in progress is not abandoned when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
		{
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued; handling CANCEL here
	 * lets it reach a request the worker is already processing, since queued intents run one at a
	 * time.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// Stopping the service leads to onDestroy, which also cancels any loader or
				// expander still active.
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent then does nothing
		// with it.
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
				// This default applies only when the extra is absent; createLoadIntent always
				// sends 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265C00);
				Playlist playlist = null;

				// A null or empty filename fails at once with ERROR_LOADING, without creating a
				// loader.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename);
					return;
				}

				// Checked after loading, so a cancel that arrived during the read overrides
				// whatever result was produced.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename);
					return;
				}

				// A non-null result means loadPlaylist judged it fresh and has already set status
				// FRESH.
				if (playlist != null)
				{
					broadcastPlaylistLoaded(filename, playlist);
					return;
				}

				// Reached when the file was stale, missing or unreadable; the broadcast carries
				// the status that tells which.
				broadcastPlaylistNotLoaded(filename);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a current playlist from an earlier load or setCurrentPlaylist;
				// without one the request fails with ERROR_EXPANDING.
				Playlist playlistBasic = Audio113410_PlaylistManager.getCurrentPlaylist();
				Playlist playlist = null;
				String playlistBasicId = null;
				int filesId;
				int titlesId;
				int descriptionsId;
				int trackTypesId;
				String filename;
				boolean save;

				if (playlistBasic != null)
				{
					playlistBasicId = playlistBasic.id;
					// Resource IDs default to 0 when absent, and getStringArray would then throw,
					// so callers must send all four.
					filesId = intent.getIntExtra(EXTRA_FILES_ID, 0);
					titlesId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
					descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
					trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistBasic.id);
					return;
				}
				else if (playlistBasic != null)
				{
					final Resources resources = this.getResources();

					if (resources != null)
					{
						// Kept in the field before expanding so a cancel from onStartCommand or
						// onDestroy can reach it mid-expansion.
						playlistExpander = new Playlist.PlaylistExpander(playlistBasic.id, playlistBasic.title);

						if (playlistExpander != null)
						{
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							// The basic playlist's metadata is copied onto the expander so the
							// expanded playlist keeps it.
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.description = playlistBasic.description;
							expander.author = playlistBasic.author;
							expander.artwork = playlistBasic.artwork;
							expander.category = playlistBasic.category;
							expander.path = playlistBasic.path;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during expand takes precedence over any playlist it returned.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistBasicId);
					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service gets the basic playlist, before the broadcast below
					// replaces the current playlist with the expanded one.
					AudioService.onPlaylistExpanded(playlistBasic);

					broadcastPlaylistExpanded(playlist);

					// Saving comes after the expanded broadcast, so listeners get EXPANDED first
					// and then SAVED or ERROR.
					if (save)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistBasicId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; a null playlist or filename ends as
				// ERROR_SAVING.
				final Playlist playlist = Audio113410_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before sending so receivers reading getCurrentPlaylist see the newly loaded
			// playlist.
			Audio113410_PlaylistManager.setCurrentPlaylist(playlist);

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			Audio113410_PlaylistManager.setCurrentPlaylist(playlist);

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename)
	{
		broadcastError(filename, null);
	}

	/**
	 * Failures and cancellations are reported here, with the current status naming the cause;
	 * filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from the start of the
				// read.
				long now = System.currentTimeMillis();
				playlistStore.load(Audio113410_PlaylistManager.this, filename);

				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					// Example: with a max age of 1000 ms and a playlist saved 400 ms before now,
					// age is 400 and the playlist is FRESH; saved 1500 ms before, it is STALE. A
					// timestamp later than now gives a negative age, which is STALE unless the
					// check is off.
					long age = now - playlistStore.timestamp;

					// A max age of zero or less means the saved playlist never goes stale
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						playlist = playlistStore.getPlaylist(Audio113410_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND rather than as a load error.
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

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field used for loading, so onDestroy now sees this saving loader;
			// status SAVING keeps it from being cancelled there.
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore == null)
			{
				return;
			}

			try
			{
				playlistStore.save(Audio113410_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename, playlist);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached both on invalid input and on an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename);
	}

	private void broadcastPlaylistSaved(final String filename, final Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Writes the status to the field and, synchronously through commit, to shared preferences, so
	 * getStatus in other components sees each step as it happens.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null)
			{
				editor.putString(SP_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sp != null)
		{
			if (sp.contains(SP_KEY_STATUS))
			{
				// A stored name that is not a PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				result = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 makes the load accept a saved playlist of any age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio113410_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
