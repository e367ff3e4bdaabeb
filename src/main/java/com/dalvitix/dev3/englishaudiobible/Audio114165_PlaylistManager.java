/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to listeners in the same process through local broadcasts. Cancel
 * requests are caught in onStartCommand on the main thread, which flags the service and cancels
 * the current loader or expander while queued work is still running. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, and the static query
 * helpers read it back from there. Loaded and expanded playlists go into a static current-playlist
 * slot, which the expand and save actions read as their input, so a load or a setCurrentPlaylist
 * call has to come first.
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
 * Performs Playlist operations asynchronously.
 */
public class Audio114165_PlaylistManager extends IntentService
{

    /**
     * Every action and broadcast name below is built from this prefix, while the extra keys use
     * their own literal prefix. It is called from static field initializers, so it has to be
     * static and depend on nothing else in the class.
     */
    public static String getActionPrefix ()
    {
        return "com.dalvitix.dev3.englishaudiobible.Audio114165.PlaylistManager.";
    }

    // Intent actions
    
    public static final String ACTION_LOAD   = getActionPrefix () + "action.LOAD";
    public static final String ACTION_SAVE   = getActionPrefix () + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix () + "action.EXPAND";
    /**
     * Cancel requests are acted on in onStartCommand rather than in the work queue.
     */
    public static final String ACTION_CANCEL = getActionPrefix () + "action.CANCEL";

    // Intent Extra keys
    
    public static final String EXTRA_FILENAME    = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    /**
     * Carries a PlaylistStatus name in not-loaded and error broadcasts.
     */
    public static final String EXTRA_STATUS      = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    /**
     * Carries the playlist id in loaded, expanded and some error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    
    // Struct-building extras
    public static final String EXTRA_FILES_RES_ID               = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    /**
     * These keys, like the files key, hold string-array resource IDs read with getIntExtra, so an
     * absent extra arrives as 0 and is passed to Resources.getStringArray as is.
     */
    public static final String EXTRA_TITLES_RES_ID              = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Zero or a negative value turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS     = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured when the filename extra is not an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Intent broadcasts
    
    public static final String BROADCAST_PLAYLIST_LOADED     = getActionPrefix () + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix () + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix () + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED      = getActionPrefix () + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for cancellation, bad input and failure alike; receivers tell them apart by the status
     * extra.
     */
    public static final String BROADCAST_ERROR               = getActionPrefix () + "broadcast.ERROR";

    // Member vars
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recent loader, which is used for loading and for saving. It is volatile so
     * that the main thread, in onStartCommand and onDestroy, sees what the worker thread assigned.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Assigned on the worker thread during expansion and cancelled from the main thread.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set on the main thread by a cancel request and read on the worker thread between steps.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus, which also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The current playlist
    private static Playlist currentPlaylist;

    /**
     * IntentService uses the name passed to super as the name of its worker thread.
     */
    public Audio114165_PlaylistManager ()
    {
        super ("Audio114165_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives any one service instance within the process and is shared
     * with other classes in the package.
     */
    static void setCurrentPlaylist (Playlist p)
    {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate ()
    {
        super.onCreate ();
        
        // Every broadcast helper uses this manager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    /**
     * A loader is not cancelled while status is SAVING, because fileStore then holds the saving
     * loader rather than a loading one. A pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy ()
    {
        
        // Cancel loading and/or expanding.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning () || fileStore.isPending ()))
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                
        if (builder != null && (builder.isPending () || builder.isRunning ()))
            builder.cancel ();
        
    	super.onDestroy ();
    }

    /**
     * Handles cancel requests right away instead of queueing them behind the running work.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy. The cancel intent is still passed to super, so it
        // is queued as well and later reaches the empty branch in onHandleIntent.
        if (intent != null)
        {
            final String action = intent.getAction ();

            // Cancel the current load or expand.
            if (ACTION_CANCEL.equals (action))
            {
                cancelled = true;
                    
                if (fileStore != null) 
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (builder != null)
                    builder.cancel ();

                // stopSelf with no start id stops the whole service, and onDestroy then applies
                // its own cancellation checks.
                stopSelf ();
            }

        }
        
        return super.onStartCommand (intent, flags, startId);
    }
    
    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent (Intent intent)
    {
        
        if (intent != null)
        {
            final String action = intent.getAction ();

            // Load a playlist from a file.
            if (ACTION_LOAD.equals (action))
            {
                // The status is persisted before any work starts, so isLoadingOrExpanding reports
                // true to other components for the whole load.
                setStatus (PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra (EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

                // A null or empty filename skips loading and sends ERROR_LOADING with whatever
                // filename was given, possibly null.
                if (filename != null && !"".equals (filename))
                {
                    // Load the playlist from the file.
                    playlist = loadPlaylist (filename, maxAgeMillis);

                    // A cancellation, whether by flag or by loader or expander state, is checked
                    // before success. When none applies and no playlist came back, the not-loaded
                    // broadcast carries the status loadPlaylist left behind, for example STALE or
                    // NOT_FOUND. If the loader failed without an exception, that status is still
                    // LOADING.
                    if (cancelled)
                    {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    }
                    else if ((fileStore != null && fileStore.isCancelled ()) || (builder != null && builder.isCancelled ()))
                    {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    }
                    else if (playlist != null)
                    {
                        broadcastPlaylistLoaded (filename, playlist);
                    }
                    else
                        broadcastPlaylistNotLoaded (filename, status.name ());
                }
                else
                {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
            }
            // Expand/build a playlist from a set of structs.
            else if (ACTION_EXPAND.equals (action))
            {
                setStatus (PlaylistStatus.EXPANDING);

                // Get the unexpanded playlist, if any.
                final Playlist unexpandedPlaylist = getCurrentPlaylist (); 

                // Expansion needs a current playlist from an earlier load or setter. Without one,
                // the error broadcast carries neither a filename nor an id.
                if (unexpandedPlaylist != null)
                {
                    final String playlistId = unexpandedPlaylist.id;
                    
                    // Get the struct array resource IDs.
                    final int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra (EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false. If the
                    // flag is also true, the later savePlaylist call sets ERROR_SAVING and
                    // broadcasts an error.
                    final boolean saveAfterSuccessfulExpansion = (!"".equals (filename)
                            && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    
                    // A cancel that arrived before expansion began ends the request here, before
                    // any resources are read.
                    if (cancelled)
                    {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistId);
                        return;
                    }
                    else if (unexpandedPlaylist != null)
                    {
                        final Resources resources = getResources ();

                        if (resources != null)
                        {
                            // The expander is stored in the field before expand runs, so a cancel
                            // arriving during expansion can reach it.
                            builder = new Playlist.PlaylistExpander (unexpandedPlaylist.id, unexpandedPlaylist.title);
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] types = null;

                            if (builder != null)
                            {
                                files       = resources.getStringArray (filesResId);   
                                titles      = resources.getStringArray (titlesResId);
                                descriptions= resources.getStringArray (descriptionsResId);
                                types       = resources.getStringArray (trackTypesResId);

                                // Copy all properties from the unexpanded playlist into the expanded playlist.
                                builder.title = unexpandedPlaylist.title;
                                builder.subtitle = unexpandedPlaylist.subtitle;
                                builder.description = unexpandedPlaylist.description;
                                builder.category = unexpandedPlaylist.category;
                                builder.path = unexpandedPlaylist.path;
                                
                                // expand receives the four arrays as read, with no null or length
                                // checks here.
                                expandedPlaylist = builder.expand (
                                    files, 
                                    titles, 
                                    descriptions, 
                                    types
                                )
                                .build ();
                            }
                        }
                    }
                    
                    // Cancellation takes precedence even when expand returned a playlist.
                    if (builder != null && builder.isCancelled ())
                    {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus (PlaylistStatus.EXPANDED);
                        
                        // AudioService receives the unexpanded playlist. This happens before
                        // broadcastPlaylistExpanded replaces the current playlist with the
                        // expanded one.
                        AudioService.onPlaylistExpanded (unexpandedPlaylist);

                        broadcastPlaylistExpanded (expandedPlaylist);
                        
                        // Saving runs on the same worker thread, so the save finishes before the
                        // next queued intent is handled.
                        if (saveAfterSuccessfulExpansion)
                            savePlaylist (expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                }
                else
                {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
            }
            // Save the current, expanded playlist to a file.
            else if (ACTION_SAVE.equals (action))
            {
                // savePlaylist also sets SAVING, but only after its null and empty checks. Setting
                // it here means status is SAVING even on those failure paths, until ERROR_SAVING
                // replaces it.
                setStatus (PlaylistStatus.SAVING);

                savePlaylist (
                    getCurrentPlaylist (), 
                    intent.getStringExtra (EXTRA_FILENAME)
                );
            }
            // Cancel the current load or expand.
            else if (ACTION_CANCEL.equals (action))
            {
                // Empty as cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * @param filename the filename containing the expanded playlist to load
     * @param maxAgeMillis the maximum age in milliseconds of the playlist to load
     * @return the Playlist
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis)
    {
        
        // Returns a playlist only when the load was neither cancelled nor failed and the file is
        // within the age limit. Otherwise it returns null and leaves the reason in status.
        Playlist p = null;
        // Kept in the field so that onStartCommand and onDestroy can cancel it while load runs.
        fileStore = new Playlist.PlaylistLoader ();
        
        if (fileStore != null)
        {
            try
            {
                // Load
                long now = System.currentTimeMillis ();
                // now is taken before the load, so time spent loading does not count toward the
                // file's age.
                fileStore.load (this, filename);
                
                if (!fileStore.isCancelled () && !fileStore.hasFailed ())
                {
                    // Check if the playlist file is expired
                    final long timeSinceSaved = (now - fileStore.timestamp);

                    // Example: with maxAgeMillis 86400000 and a file saved 172800000 ms before
                    // now, timeSinceSaved exceeds the limit and the result is STALE. A negative
                    // age, meaning a timestamp later than now, is also treated as STALE.
                    if (maxAgeMillis > 0 && (timeSinceSaved < 0 || timeSinceSaved > maxAgeMillis))
                    {
                        setStatus (PlaylistStatus.STALE);
                    }
                    else
                    {
                        p = fileStore.getPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here. The current-playlist slot
                        // is set later, in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded (p);
                    }
                }
            }
            catch (FileNotFoundException fileNotFound)
            {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // before the general one.
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace ();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return p;
    }

    /**
     * 
     * @param playlist the playlist to save
     * @param filename the file to save the playlist to
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename gives ERROR_SAVING without touching
        // fileStore. The shared error broadcast at the end reports it.
        if (playlist == null || filename == null || "".equals (filename))
            setStatus (PlaylistStatus.ERROR_SAVING);
        else
        {
            setStatus (PlaylistStatus.SAVING);
            // Replacing fileStore means that a later cancel or onDestroy refers to this saving
            // loader; onDestroy leaves it alone while status is SAVING.
            fileStore = new Playlist.PlaylistLoader (playlist); 
            
            if (fileStore == null)
                return;
            else
            {
                try
                {
                    // Save
                    fileStore.save (this, filename);

                    setStatus (PlaylistStatus.SAVED);
                    
                    broadcastPlaylistSaved (filename);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace ();

                    setStatus (PlaylistStatus.ERROR_SAVING); 
                }
                
            }
            
        }

        // One error broadcast covers both invalid input and an IOException, and it is sent after
        // the status is set, so it carries ERROR_SAVING.
        if (status == PlaylistStatus.ERROR_SAVING)
            broadcastError (filename, null);
    }

    /** 
     * Set the status and save in shared preferences
     *  
     * @param s the PlaylistStatus
     */
    private void setStatus (PlaylistStatus s)
    {
        // The field is set before the preference is written, so broadcastError reads the same
        // value right away.
        status = s;
        SharedPreferences sp = getSharedPreferences ("com.dalvitix.dev3.englishaudiobible.Audio114165.PlaylistManager", Context.MODE_PRIVATE);
        
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit ();
            
            if (editor != null)
            {
                editor.putString ("STATUS", s.name ());
                // commit writes synchronously, so a getStatus call in another component sees the
                // new value as soon as setStatus returns.
                editor.commit ();
            }
        }
    }
    
    /**
     * Get the status from shared preferences
     * 
     * @param context the context to read the shared preferences from
     * @return the PlaylistStatus
     */
    static PlaylistStatus getStatus (ContextWrapper context)
    {
        // The stored name goes through PlaylistStatus.valueOf, which throws
        // IllegalArgumentException if the text does not match a constant. A missing key yields
        // UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences ("com.dalvitix.dev3.englishaudiobible.Audio114165.PlaylistManager", Context.MODE_PRIVATE);
        
        if (sp != null && sp.contains ("STATUS"))
            status = PlaylistStatus.valueOf (sp.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()));

        return status;
    }
    
    /**
     * Whether or not the manager is expanding a playlist
     * 
     * @param context the context to read the status from
     * @return true if the manager is expanding
     */
    static boolean isExpanding (ContextWrapper context)
    {
        // Reads the persisted status, so the answer survives the service being destroyed. After a
        // crash mid-expansion it can still report EXPANDING.
        return (getStatus (context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether or not the manager is loading OR expanding a playlist
     * 
     * @param context the context to read the status from
     * @return true if the manager is loading OR expanding
     */
    static boolean isLoadingOrExpanding (ContextWrapper context)
    {
        final PlaylistStatus status = getStatus (context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether or not the manager is saving OR expanding a playlist
     * 
     * @param context the context to read the status from
     * @return true if the manager is saving OR expanding
     */
    static boolean isSavingOrExpanding (ContextWrapper context)
    {
        final PlaylistStatus status = getStatus (context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * The max age of 0 turns off the expiry check, so any existing file is accepted whatever its
     * age.
     */
    static Intent createLoadIntent (Context context, String filename)
    {
        Intent intent = new Intent (
            ACTION_LOAD, 
            null,
            context,
            Audio114165_PlaylistManager.class
        );
        
        intent.putExtra (EXTRA_FILENAME, filename);
        intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    private void broadcastPlaylistLoaded (String filename, Playlist p)
    {
        // The current playlist is set before sending, so receivers calling getCurrentPlaylist find
        // the loaded playlist.
        if (p != null)
        {
            Intent loadedIntent = new Intent ();
            loadedIntent.setAction (BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist (p);

            loadedIntent.putExtra (EXTRA_FILENAME, filename);
            loadedIntent.putExtra (EXTRA_PLAYLIST_ID, p.id);

            broadcastManager.sendBroadcast (loadedIntent);
        }
    }
    
    private void broadcastPlaylistNotLoaded (String filename, String statusName)
    {
        // Sent even when the status name explains nothing more than LOADING.
        Intent notLoadedIntent = new Intent ();
        notLoadedIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra (EXTRA_STATUS, statusName);
        notLoadedIntent.putExtra (EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast (notLoadedIntent);
    }
    
    private void broadcastPlaylistExpanded (Playlist p)
    {
        if (p != null)
        {
            Intent expandedIntent = new Intent ();
            expandedIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory (Intent.CATEGORY_DEFAULT);
            // Here the current playlist becomes the expanded one, so a later ACTION_SAVE saves the
            // expanded form.
            setCurrentPlaylist (p);

            expandedIntent.putExtra (EXTRA_PLAYLIST_ID, p.id);

            broadcastManager.sendBroadcast (expandedIntent);
        }
    }
    
    private void broadcastPlaylistSaved (String filename)
    {
        Intent savedIntent = new Intent ();
        savedIntent.setAction (BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory (Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra (EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast (savedIntent);
    }
    
    /**
     * The filename and id extras are added only when they are non-null, so receivers have to allow
     * for either being absent.
     */
    private void broadcastError (String filename, String playlistId)
    {
        Intent errorIntent = new Intent ();
        errorIntent.setAction (BROADCAST_ERROR);
        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
        // The status extra is read from the field when the broadcast is sent, so each caller sets
        // the status before calling.
        errorIntent.putExtra (EXTRA_STATUS, status.name ());

        if (filename != null)
            errorIntent.putExtra (EXTRA_FILENAME, filename);
        
        if (playlistId != null)
            errorIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast (errorIntent);
    }
    
}
