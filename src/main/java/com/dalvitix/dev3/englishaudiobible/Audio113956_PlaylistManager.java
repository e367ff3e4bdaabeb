/*
 * Loads, expands and saves one shared Playlist on the IntentService worker thread, and reports
 * each outcome as a local broadcast. Each incoming action starts with getActionPrefix(). LOAD
 * reads a file through Playlist.PlaylistLoader and checks its age. EXPAND builds a new playlist
 * from four string-array resources through Playlist.PlaylistExpander. SAVE writes the current
 * playlist. The static currentPlaylist passes results between these steps, so EXPAND and SAVE act
 * on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left there. Each status passed to
 * setStatus is also written to SharedPreferences, where the static getStatus helpers read it back.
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

public class Audio113956_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread; volatile makes the
	 * latest write visible there. Its name is sent in the STATUS extra of error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by CANCEL in onStartCommand on the main thread, and checked by onHandleIntent on the
	 * worker thread between steps.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each loadPlaylist and savePlaylist call, so CANCEL and onDestroy only reach the
	 * most recent loader.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;

	/**
	 * The one and only playlist we track.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Static, so the playlist outlives this service instance and is shared with any caller in the
	 * same process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio113956_PlaylistManager()
	{
		super("Audio113956_PlaylistManager");
	}

	/*==========
	 *                 Lifecycle
	 *  ========*/

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The SAVING check leaves a loader that is writing a file untouched, so only load work is
		// marked cancelled when the service is torn down.
		if(
				this.status != PlaylistStatus.SAVING &&
				this.playlistStorage != null &&
				(this.playlistStorage.isRunning() || this.playlistStorage.isPending()) )
			this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// An idle expander (neither pending nor running) is not cancelled.
		if(
				this.playlistExpander != null &&
				(this.playlistExpander.isPending() || this.playlistExpander.isRunning()) )
			this.playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while onHandleIntent may still be busy with earlier work.
		if(intent != null)
		{
			String action = intent.getAction();
			if((Audio113956_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
			{
				this.cancelled = true;

				if(this.playlistStorage != null)
					this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if(this.playlistExpander != null)
					this.playlistExpander.cancel();

				// The CANCEL intent is still passed to super below and queued; onHandleIntent then
				// ignores it in its empty branch.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/*==========
	 *              Intent Handlers
	 *  ========*/

	public static String getActionPrefix()
	{
		return "com.dalvitix.dev3.englishaudiobible.Audio113956.PlaylistManager.";
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();

			if((Audio113956_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);

				// With the default, 24 × 60 × 60 × 1000 = 86400000 ms; createLoadIntent passes 0
				// instead, which turns the age check off.
				String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAge = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist loadedPlaylist = null;

				// A null or empty filename is reported as ERROR_LOADING without touching the
				// loader.
				if(filename != null && !"".equals(filename))
				{
					loadedPlaylist = loadPlaylist(filename, maxAge);
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Checked after loading, so a CANCEL that arrived during the read discards the
				// result, even a loaded one, and reports CANCELLED_LOADING instead.
				if(
						this.cancelled ||
						(
								this.playlistStorage != null &&
								this.playlistStorage.isCancelled()
						) ||
						(
								this.playlistExpander != null &&
								this.playlistExpander.isCancelled()
						)
				)
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if(loadedPlaylist != null)
				{
					if(loadedPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(Audio113956_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast is sent, so receivers that call
						// getCurrentPlaylist see the new playlist.
						Audio113956_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
						broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(Audio113956_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING. It is still LOADING if the loader cancelled or failed without
					// throwing.
					broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", this.status.name());
					broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if((Audio113956_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist originalPlaylist = Audio113956_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;

				if(originalPlaylist != null)
				{
					String originalPlaylistId = originalPlaylist.id;

					// Each ID names a string-array resource; the four arrays are passed to expand
					// in files, titles, descriptions, types order.
					int filesResID = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResID = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


					if(this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if(originalPlaylist != null)
					{
						Resources res = this.getResources();
						if(res != null)
						{
							// The expander takes the original id and title, and the remaining
							// metadata is copied over, so the built playlist keeps the original's
							// identity fields.
							this.playlistExpander = new Playlist.PlaylistExpander( originalPlaylist.id,  originalPlaylist.title );

							if(this.playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] types = res.getStringArray(typesResID);

								this.playlistExpander.title =   originalPlaylist.title;
								this.playlistExpander.path = originalPlaylist.path;
								this.playlistExpander.description =  originalPlaylist.description;
								this.playlistExpander.subtitle =  originalPlaylist.subtitle;
								this.playlistExpander.imageUrl =  originalPlaylist.imageUrl;

								expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// A cancel during expand discards the result even if build returned a
					// playlist.
					if(this.playlistExpander != null && this.playlistExpander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}

					if(expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(originalPlaylist);

						if(expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(Audio113956_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the original as current before the
							// broadcast goes out, as in LOAD.
							Audio113956_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}

						// Runs after the EXPANDED broadcast and sends its own SAVED or ERROR
						// broadcast.
						if(saveAfterExpanding)
							this.savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else
				{
					// EXPAND needs a current playlist; without one, nothing is built.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if((Audio113956_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);

				// Saves whatever is current; a null playlist or a missing filename ends in
				// ERROR_SAVING.
				savePlaylist( Audio113956_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME"));
			}
			else if((Audio113956_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
			{}
		}
	}

	/*==========
	 *          Internal Playlist Management
	 *  ========*/

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// A fresh loader per call; assigning the field lets onStartCommand and onDestroy cancel it
		// while load runs.
		this.playlistStorage =
				new Playlist.PlaylistLoader();

		Playlist result = null;
		if(this.playlistStorage != null)
		{
			try
			{
				// Taken before load, so the age is measured from when reading started.
				long now = System.currentTimeMillis();

				this.playlistStorage.load(this, filename);

				// Returns null without changing status, so the caller's cancel check or NOT_LOADED
				// broadcast handles it.
				if(this.playlistStorage.isCancelled() || this.playlistStorage.hasFailed())
					return null;

				// Example: maxAge 86400000 and a timestamp 25 hours old give age 90000000 >
				// maxAge, so STALE and null. A timestamp in the future gives a negative age, also
				// STALE. A maxAge of 0 or less skips the test.
				long age = now - playlistStorage.timestamp;
				if(maxAge > 0L && (age < 0L || age > maxAge))
				{
					this.setStatus(PlaylistStatus.STALE);
				} else {
					result = playlistStorage.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch(FileNotFoundException notFound)
			{
				// Caught before IOException because FileNotFoundException is its subclass, giving
				// NOT_FOUND its own status.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist list, String filename)
	{
		// Bad input is reported with ERROR_SAVING before any loader is created.
		if(list == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);
		// Status is already SAVING here, so an onDestroy during the write leaves this loader
		// alone.
		this.playlistStorage = new Playlist.PlaylistLoader(list);

		if(this.playlistStorage == null)
			return;

		try
		{
			this.playlistStorage.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction(Audio113956_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
			this.broadcastManager.sendBroadcast(broadcast);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			// The failed filename goes into the ERROR broadcast so receivers can tell which save
			// failed.
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
	}

	/**
	 * commit writes synchronously, so another component calling getStatus right after sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113956.PlaylistManager", MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the last status set for this plugin's PlaylistManager
	 *
	 * @param context The Context to use
	 *
	 * @return The last known status set, or PlaylistStatus.UNKNOWN
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status was ever stored; stored values come from setStatus as
		// enum names, which valueOf accepts.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113956.PlaylistManager", MODE_PRIVATE);

		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Returns true if the last status set for this plugin's PlaylistManager was EXPANDING
	 *
	 * @param context The Context to use
	 *
	 * @return True if the last status was EXPANDING, else FALSE
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return Audio113956_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the last status set for this plugin's PlaylistManager was LOADING or EXPANDING
	 *
	 * @param context The Context to use
	 *
	 * @return True if the last status was LOADING or EXPANDING, else FALSE
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio113956_PlaylistManager.getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the last status set for this plugin's PlaylistManager was SAVING or EXPANDING
	 *
	 * @param context The Context to use
	 *
	 * @return True if the last status was SAVING or EXPANDING, else FALSE
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio113956_PlaylistManager.getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Max age 0 disables the staleness check, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String requestedFilename)
	{
		Intent i = new Intent(Audio113956_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio113956_PlaylistManager.class);
		i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", requestedFilename);
		i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/*==========
	 *              Notifications
	 *  ========*/

	private void broadcastError(String filename, String playlistID)
	{
		// Filename and playlist id are added only when non-null, so receivers must handle either
		// extra being absent; the current status is always included.
		Intent broadcast = new Intent();
		broadcast.setAction(Audio113956_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null)
			broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
		if(playlistID != null)
			broadcast.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		this.broadcastManager.sendBroadcast(broadcast);
	}
}
