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

// An IntentService that loads, expands and saves playlists
public class Audio34175_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name used by this class starts with this prefix.
	 */
	public static String getActionPrefix () {
		return "com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.";
	}
	private LocalBroadcastManager broadcastManager;
	
	// current Playlist will hold the value of the currently loaded playlist, or if one isn't loaded
	// it will be NULL
	private static Playlist currentPlaylist;
	
	/**
	 * Reads the status last written by setStatus from shared preferences, so any component with a
	 * Context can check it without a service instance. Returns UNKNOWN when nothing has been
	 * stored yet. valueOf throws IllegalArgumentException if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus (ContextWrapper p_w) {
		PlaylistStatus i_n = PlaylistStatus.UNKNOWN;
		
		// get the playlist status from the preferences that was last set
		SharedPreferences i_pref = 
				p_w.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager", MODE_PRIVATE);
		if ((i_pref != null) && (i_pref.contains("STATUS"))) {
			i_n = PlaylistStatus.valueOf(
					i_pref.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return i_n;
	}
	
	static boolean isExpanding (ContextWrapper p_w) {
		return (getStatus(p_w) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper p_w) {
		PlaylistStatus i_n = getStatus(p_w);
		return ((i_n == PlaylistStatus.LOADING) || (i_n == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding (ContextWrapper p_w) {
		PlaylistStatus i_n = getStatus(p_w);
		return ((i_n == PlaylistStatus.SAVING) || (i_n == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist (Playlist p_playlist) {
		currentPlaylist = p_playlist;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age. When the extra is
	 * absent, onHandleIntent defaults to 86400000 ms (24 hours).
	 */
	static Intent createLoadIntent (Context p_w, String p_d) {
		Intent d = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.action.LOAD",
				null, p_w, Audio34175_PlaylistManager.class);
		d.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", p_d);
		d.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return d;
	}
	
	/**
	 * These fields are volatile because onStartCommand reads and cancels them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status 
			= PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	public Audio34175_PlaylistManager () {
		super("Audio34175_PlaylistManager");
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy () {
		// stop any load or expansion that is still running; a save in progress is left alone
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && 
				((playlistFile.isRunning()) || (this.playlistFile.isPending()))) {
			this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent p_i, int p_flags, int p_startId) {
		// CANCEL is handled here, not in onHandleIntent, because intents queued for onHandleIntent
		// only run after the current work finishes. The intent is still passed to super and
		// queued, but onHandleIntent matches no branch for it.
		if ((p_i != null) && ("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.action.CANCEL"
				.equals(p_i.getAction()))) {
			// if this intent is being sent with ACTION_CANCEL, we should immediately interrupt the
			// running work and stop the service
			this.cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(p_i, p_flags, p_startId);
	}
	
	@Override
	protected void onHandleIntent (Intent p_i) {
		// If the Intent is non-Null, handle the requested action based on the action that was passed.
        if (p_i != null) {
       		final String i_a = p_i.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.action.LOAD".equals(i_a)) {
            	// we are supposed to load a playlist from a filename specified in the Intent extras
            	setStatus(PlaylistStatus.LOADING);
        		Playlist i_loaded = null;
            	String i_filename = p_i.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
             	long maxAgeMillisecs = p_i.getLongExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
        				86400000L);
             	if ((i_filename == null) || ("".equals(i_filename))) {
             		// no filename was given, so there is nothing to load
             		setStatus(PlaylistStatus.ERROR_LOADING);
             		broadcastError(i_filename, null);
             		return;
             	}
            	i_loaded = loadPlaylist(i_filename, maxAgeMillisecs);
            	// A cancel can arrive while load() is running, so this check comes after the load
            	// and before any success or failure broadcast.
            	if ((this.cancelled) || (this.playlistFile != null && (this.playlistFile.isCancelled())) 
            			|| (this.expander != null && (this.expander.isCancelled()))) {
            		// if we've been cancelled, we need to broadcast an ERROR broadcast
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(i_filename, null);
            		return;
            	}
            	if (i_loaded == null) {
            		// the playlist could not be loaded, so broadcast PLAYLIST_NOT_LOADED with the status
            		Intent i_p = new Intent();
                    i_p.setAction("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i_p.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist set: NOT_FOUND, STALE or
                    // ERROR_LOADING. A load that failed without an exception leaves it at LOADING.
                    i_p.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", this.status.name());
                    i_p.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", i_filename);
                    this.broadcastManager.sendBroadcast(i_p);
            	} else {
            		// or, if our playlist was actually loaded, broadcast PLAYLIST_LOADED
            		if (i_loaded != null) {
                        final Intent i_p = new Intent();
                        i_p.setAction("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i_p.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        currentPlaylist = i_loaded;
                        i_p.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", i_filename);
                        i_p.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", i_loaded.id);
                        this.broadcastManager.sendBroadcast(i_p);
            		}
            		return;
            	}
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.action.EXPAND".equals(i_a)) {
            	// we are supposed to expand the current playlist with files from the resources
            	setStatus(PlaylistStatus.EXPANDING);
        		Playlist i_p = null;
        		// The static is read once, so a concurrent setCurrentPlaylist cannot change the
        		// source partway through the expansion.
        		final Playlist i_source = Audio34175_PlaylistManager.currentPlaylist;
        		if (i_source == null) {
        			// there is no playlist to expand
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		// The id is kept here for the error broadcasts sent after the expansion.
        		String i_sourcePlaylist = i_source.id;
        		Resources res = null;
        		
        		// get the resource IDs of the files, titles, descriptions, and types from the Intent extras
        		final int rid_files = p_i.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0),
        				rid_titles 
        						= p_i.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0),
        				rid_descriptions 
        						= p_i.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
        				rid_types = p_i.getIntExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        		final String i_save = p_i.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
        		final boolean i_andSave 
        				= ((!"".equals(i_save)) && (p_i.getBooleanExtra(
        						"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
        		
        		if (this.cancelled) {
        			// if we've been cancelled, broadcast an ERROR broadcast
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, i_source.id);
        			return;
        		} else {
        			res = getResources();
        			if (res != null) {
            			this.expander 
            					= new Playlist.PlaylistExpander(i_source.id, i_source.title);
            			if (expander != null) {
                			// Resource ids default to 0 when the extra is missing, and
                			// getStringArray throws Resources.NotFoundException for an id that
                			// does not exist.
                			final String[] i_files = res.getStringArray(rid_files),
                				i_titles = res.getStringArray(rid_titles),
                				i_descs = res.getStringArray(rid_descriptions),
                				i_trackTypes = res.getStringArray(rid_types);
                			
                			expander.description = i_source.description;
                			expander.link = i_source.link;
                			expander.path = i_source.path;
                			expander.author 
                				= i_source.author;
                			expander.imageUrl 
                					= i_source.imageUrl;
                			
                			// attempt to expand the playlist into a new playlist
                			i_p = expander.expand(i_files, i_titles, i_descs, i_trackTypes).build();
            			}
        			}
            	}
        		
        		// A cancel may arrive while build() runs, so the builder's state is checked before
        		// the result is used.
        		if (this.expander != null && (this.expander.isCancelled())) {
        			// we were cancelled, so broadcast an ERROR message
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, i_sourcePlaylist);
        		} else if (i_p != null) {
        			// if we weren't cancelled, and p != null, then we successfully expanded the
            		// playlist and we can broadcast ACTION_PLAYLIST_EXPANDED
                	setStatus(PlaylistStatus.EXPANDED);
        			
        			// AudioService receives the source playlist, before currentPlaylist is
        			// replaced by the expanded one.
        			AudioService.onPlaylistExpanded(i_source);
        			
            		if (i_p != null) {
                		final Intent i_broadcastPlaylist = new Intent();
                		i_broadcastPlaylist.setAction("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                		i_broadcastPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
                		// As with loading, currentPlaylist is replaced before the broadcast goes
                		// out.
                		currentPlaylist = i_p;
                		i_broadcastPlaylist.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID",
                				i_p.id);
                		this.broadcastManager.sendBroadcast(i_broadcastPlaylist);
            		}
            		if (i_andSave) {
            			// after successfully expanding this playlist, we immediately save it
            			savePlaylist(i_p, i_save);
            		}
                } else {
            		// otherwise, the expansion produced no playlist
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, i_sourcePlaylist);
        		}
            	
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.action.SAVE".equals(i_a)) {
            	// we are supposed to save the current playlist to a filename
            	setStatus(PlaylistStatus.SAVING);
            	// SAVE writes whatever playlist is current at this moment; when none is loaded,
            	// savePlaylist reports ERROR_SAVING.
            	final Playlist i_toSave = currentPlaylist;
            	final String i_filename = p_i.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME");
            	savePlaylist(i_toSave, i_filename);
            }
        }
	}
	
	/**
	 * rid is the maximum allowed age in milliseconds; zero or less accepts any age.
	 */
	private Playlist loadPlaylist (final String p_d, final long rid) {
        // Allocate a new playlist file to read the playlist from
		Playlist i_p = null;
		this.playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Load the playlist
            	final long i_para = System.currentTimeMillis();
            	playlistFile.load(this, p_d);
            	// A cancelled or failed load returns null without changing the status.
            	if ((playlistFile.isCancelled()) || (playlistFile.hasFailed())) {
            		return i_p;
            	}
                // Age is measured from a time taken before the load, so the time spent loading is
                // not counted. Example: saved 1000 ms earlier with a limit of 86400000 gives 1000
                // <= limit, so the file is FRESH. A negative age, meaning savedTime is later than
                // now, counts as STALE.
                final long i_age = i_para - 
                        playlistFile.timestamp;
                // check the age of the playlist to make sure it's not STALE
                if ((rid <= 0) || (((i_age >= 0) && (i_age <= rid)))) {
                    // it's not STALE so load it and set the status to FRESH
                    i_p = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(i_p);
                } else {
                    // the playlist is STALE, the file is older than the allowed age
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException i_ne) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException i_e) {
                i_e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return i_p;
	}
 	
	private void savePlaylist (Playlist p_p, String p_filename) {
		if ((p_p == null) || (p_filename == null) 
				|| ("".equals(p_filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(p_filename, null);
		} else {
			// save the new playlist
			setStatus(PlaylistStatus.SAVING);
			// playlistFile now refers to the save, so a CANCEL received during the write marks
			// this file as cancelled.
			this.playlistFile = (new Playlist.PlaylistLoader(p_p));
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, p_filename);
				
				// status is SAVED, and we broadcast a PLAYLIST_SAVED broadcast
				setStatus(PlaylistStatus.SAVED);
				Intent i_p = new Intent();
				i_p.setAction("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i_p.addCategory(Intent.CATEGORY_DEFAULT);
				i_p.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", p_filename);
				this.broadcastManager.sendBroadcast(i_p);
			} catch (IOException i_e) {
				i_e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(p_filename, null);
			}
		}
	}
	/**
	 * commit() writes synchronously, so getStatus returns the new value as soon as this method
	 * returns.
	 */
	private void setStatus (PlaylistStatus p_n) {
		this.status = p_n;
		
		SharedPreferences i_pref 
				= getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager", 
				MODE_PRIVATE);
		if (i_pref != null) {
			SharedPreferences.Editor i_e = i_pref.edit();
			if (i_e != null) {
				i_e.putString("STATUS", p_n.name());
				i_e.commit();
			}
		}		
	}
	
	private void broadcastError (final String p_d, final String p_id) {
		Intent i_p = new Intent();
		i_p.setAction("com.dalvitix.dev3.englishaudiobible.Audio34175.PlaylistManager.broadcast.ERROR");
		i_p.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name is always attached, so receivers can tell a cancel apart from an
		// error.
		i_p.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", this.status.name());
		if (p_d != null) {
			i_p.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", p_d);
		}
		if (p_id != null) {
			i_p.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", p_id);
		}
		this.broadcastManager.sendBroadcast(i_p);
	}
}
