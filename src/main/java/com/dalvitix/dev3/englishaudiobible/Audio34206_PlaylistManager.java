/*
 * Runs as an IntentService whose worker thread handles LOAD, EXPAND and SAVE intents one at a
 * time, while CANCEL is caught earlier in onStartCommand on the main thread. Loaded or expanded
 * results are stored in the static currentPlaylist, which EXPAND and SAVE later read, so other
 * components exchange playlists through it. Each step updates a status that is mirrored into
 * SharedPreferences named by getActionPrefix, so the static getStatus helpers can query it from
 * any context. Outcomes go out as local broadcasts carrying the filename, playlist id or status.
 * Cancellation is checked again before any result is delivered.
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
 * Loads, expands and saves playlists in the background and reports the results as local broadcasts.
 */
public class Audio34206_PlaylistManager
        extends IntentService
{

    /**
     * Loader used by the current load or save, replaced on each one; volatile because onDestroy
     * and onStartCommand read it on the main thread while onHandleIntent writes it on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Expander for the current EXPAND request, kept in a field so CANCEL and onDestroy can reach
     * it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status set through setStatus; its name is copied into error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by CANCEL it stays true for this service instance, so any later LOAD or EXPAND
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by all instances and callers; set by setCurrentPlaylist and by the loaded and
     * expanded broadcasts, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio34206_PlaylistManager()
    {
        super( "Audio34206_PlaylistManager" );
    }

    static void setCurrentPlaylist( Playlist playlist )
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
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {

        // stop doing work at the next opportunity, without deleting a file that's being saved
        if ( status != PlaylistStatus.SAVING )
        {
            // Only a loader that is still pending or running is marked cancelled; a finished one
            // is left as is.
            if ( (null != storage) && (storage.isPending() || storage.isRunning()) )
            {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ( null != expander && (expander.isPending() || expander.isRunning()) )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();

            if ( "com.dalvitix.dev3.englishaudiobible.Audio34206.PlaylistManager.action.CANCEL".equals( action ) )
            {
                // store a "cancelled" flag to halt work at the next opportunity
                cancelled = true;

                // stop doing work at the next opportunity
                if ( null != storage )
                {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if ( null != expander )
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued like any other, but onHandleIntent has
        // no branch for its action, so it does nothing there.
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {

            final String action = intent.getAction();

            if ( "com.dalvitix.dev3.englishaudiobible.Audio34206.PlaylistManager.action.LOAD".equals( action ) )
            {
                setStatus( PlaylistStatus.LOADING );
                final String fileName = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME" );
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns off the age check in loadPlaylist.
                long maxAge = intent.getLongExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS );

                // A missing or empty filename fails at once; broadcastError then omits the
                // filename extra when it is null.
                if ( (fileName == null) || ("".equals( fileName )) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( fileName, null );
                }
                else
                {
                    final Playlist playlist = loadPlaylist( fileName, maxAge );

                    // make sure we're not cancelled before delivering results
                    if ( cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled()) )
                    {
                        // Cancellation takes priority over a successfully loaded playlist, so the
                        // result is dropped and currentPlaylist is not replaced.
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( fileName, null );
                    }
                    else
                    {
                        if ( playlist != null )
                        {
                            broadcastLoadedPlaylist( fileName, playlist );
                        }
                        else
                        {
                            // Reached when loadPlaylist returned null without cancellation; the
                            // status extra tells receivers why, for example STALE for a file older
                            // than maxAge or NOT_FOUND for a missing file.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction( "com.dalvitix.dev3.englishaudiobible.Audio34206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                            notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            notLoadedIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name() );
                            notLoadedIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", fileName );

                            broadcastManager.sendBroadcast( notLoadedIntent );
                        }
                    }
                }
            }
            else if ( "com.dalvitix.dev3.englishaudiobible.Audio34206.PlaylistManager.action.EXPAND".equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                // Takes one snapshot of the shared playlist so the rest of this branch works on a
                // single instance even if setCurrentPlaylist runs meanwhile.
                final Playlist playlist = currentPlaylist;

                if ( playlist != null )
                {
                    final String id = playlist.id;

                    // These ids must name string-array resources; each defaults to 0 when the
                    // extra is missing.
                    final int filesId = intent.getIntExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 0 );
                    final int titlesId = intent.getIntExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    final int descriptionsId = intent.getIntExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    final int trackTypesId = intent.getIntExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    final String fileName = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME" );

                    // Saving needs both the flag and a filename other than ""; a null filename
                    // passes this test but is then rejected by savePlaylist with ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals( fileName ) && intent.getBooleanExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

                    final Playlist expandedPlaylist;

                    // Returns straight away, so the later expander check and the save are skipped.
                    if ( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                        expandedPlaylist = null;
                        return;
                    }
                    else if ( playlist == null )
                    {
                        expandedPlaylist = null;
                    }
                    else
                    {
                        final Resources resources = getResources();
                        if ( resources != null )
                        {
                            // Stored in the field before use so that CANCEL or onDestroy can call
                            // cancel on it while expand runs.
                            expander = new Playlist.PlaylistExpander( playlist.id,
                                    playlist.title );
                            if ( expander != null )
                            {
                                final String[] files = resources.getStringArray( filesId );
                                final String[] titles = resources.getStringArray( titlesId );
                                final String[] descriptions = resources.getStringArray( descriptionsId );
                                final String[] trackTypes = resources.getStringArray( trackTypesId );

                                // Copies the source playlist's metadata onto the expander, then
                                // expands it with the four resource arrays and builds the new
                                // playlist.
                                Playlist.PlaylistExpander exp = expander;
                                exp.description = playlist.description;
                                exp.author = playlist.author;
                                exp.genre = playlist.genre;
                                exp.coverImage = playlist.coverImage;
                                exp.path = playlist.path;
                                expandedPlaylist = exp.expand( files, titles, descriptions, trackTypes ).build();
                            }
                            else
                            {
                                expandedPlaylist = null;
                            }
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }

                    // make sure we're not cancelled before delivering results
                    if ( (expander != null) && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, id );
                    }
                    else
                    {
                        if ( expandedPlaylist != null )
                        {
                            setStatus( PlaylistStatus.EXPANDED );

                            // AudioService is given the original playlist, not the expanded one,
                            // and is told before the broadcast goes out.
                            AudioService.onPlaylistExpanded( playlist );

                            // This also makes the expanded playlist the current one, so a later
                            // SAVE writes the expanded version.
                            broadcastExpandedPlaylist( expandedPlaylist );

                            if ( saveExpandedPlaylist )
                            {
                                // Runs only after the expanded broadcast, moving status on to
                                // SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist( expandedPlaylist, fileName );
                            }
                        }
                        else
                        {
                            setStatus( PlaylistStatus.ERROR_EXPANDING );
                            broadcastError( null, id );
                        }
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if ( "com.dalvitix.dev3.englishaudiobible.Audio34206.PlaylistManager.action.SAVE".equals( action ) )
            {
                setStatus( PlaylistStatus.SAVING );

                String fileName = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME" );

                // Saves whatever currentPlaylist holds at this moment; with status SAVING,
                // onDestroy leaves the loader running so the file is not cut off.
                savePlaylist( currentPlaylist, fileName );
            }
        }
    }

    /**
     * Loads the playlist for the given filename, returning it if it's found.
     *
     * @param filename    the playlist filename
     * @param maxAgeMilis don't load if the file is older than this number of milliseconds (opt.)
     * @return the playlist if it's loaded, otherwise null
     */
    private Playlist loadPlaylist( String filename, long maxAgeMilis )
    {
        // Stays null on every path except a fresh load, so callers read null as not found, stale,
        // failed or cancelled.
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();

        try
        {
            if ( storage != null )
            {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long loadTimeMillis = System.currentTimeMillis();

                storage.load( this, filename );

                // if we've been cancelled, give up now
                if ( storage.isCancelled() || storage.hasFailed() )
                {
                    // Returns without a new status, so it stays LOADING; onHandleIntent sees the
                    // loader's cancelled state and reports it.
                    return null;
                }

                // Example: maxAge 86400000 (one day) with a file written two hours before gives
                // age 7200000, which is within range, so the status is FRESH; a file two days old
                // is STALE.
                long age = loadTimeMillis - storage.timestamp;

                // A maxAge of 0 or less accepts any age; otherwise a negative age, meaning a
                // timestamp in the future, also counts as STALE.
                if ( (maxAgeMilis <= 0) || ((age >= 0) && (age <= maxAgeMilis)) )
                {
                    playlist = storage.getPlaylist( this );
                    setStatus( PlaylistStatus.FRESH );
                    AudioService.onPlaylistLoaded( playlist );
                }
                else
                {
                    setStatus( PlaylistStatus.STALE );
                }
            }
        }
        catch ( FileNotFoundException e )
        {
            // Must come before the IOException catch because FileNotFoundException is a subclass
            // of it.
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }
        return playlist;
    }

    private void savePlaylist( Playlist playlist, String fileName )
    {
        // Validation fails with ERROR_SAVING and an error broadcast, so SAVE callers always
        // receive a reply.
        if ( (playlist == null) || (fileName == null) || ("".equals( fileName )) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( fileName, null );
            return;
        }


        // Set again because the EXPAND path arrives here with status EXPANDED, and onDestroy
        // checks for SAVING.
        setStatus( PlaylistStatus.SAVING );

        // Replaces the loader field, so onDestroy and CANCEL now refer to this save rather than
        // any earlier load.
        storage = new Playlist.PlaylistLoader( playlist );

        if ( storage == null )
        {
            return;
        }

        try
        {
            // write the playlist to the file
            storage.save( this, fileName );
            setStatus( PlaylistStatus.SAVED );

            broadcastSavedPlaylist( fileName );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( fileName, null );
        }
    }

    private void setStatus( PlaylistStatus status )
    {
        // The field is set first so broadcasts sent right afterwards carry the new status.
        this.status = status;
        // The preferences file is named by getActionPrefix and holds a single STATUS key.
        SharedPreferences sharedPreferences = getSharedPreferences( getActionPrefix(),
                Context.MODE_PRIVATE );
        if ( sharedPreferences != null )
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if ( editor != null )
            {
                editor.putString( "STATUS", status.name() );
                // commit writes synchronously, so a getStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus( ContextWrapper context )
    {
        // Returns UNKNOWN when no status has been persisted yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences( getActionPrefix(), Context.MODE_PRIVATE );
        if ( sharedPreferences != null )
        {
            if ( sharedPreferences.contains( "STATUS" ) )
            {
                // The stored string is turned back into the enum by name, which matches the name
                // written by setStatus.
                status = PlaylistStatus.valueOf( sharedPreferences.getString( "STATUS",
                        PlaylistStatus.UNKNOWN.name() ) );
            }
        }
        return status;
    }

    static boolean isExpanding( ContextWrapper context )
    {
        // Reads the persisted status, which reflects the last value set rather than whether the
        // service is running now.
        return getStatus( context ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        // True while a LOAD or EXPAND request is in progress, judged by the persisted status only.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        // Same persisted-status check, used for the SAVING and EXPANDING states.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastLoadedPlaylist( String key, Playlist playlist )
    {
        if ( playlist != null )
        {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction( "com.dalvitix.dev3.englishaudiobible.Audio34206.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // Set before sending so receivers can fetch the playlist through getCurrentPlaylist
            // when the broadcast arrives.
            currentPlaylist = playlist;
            loadedIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", key );
            loadedIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id );

            broadcastManager.sendBroadcast( loadedIntent );
        }
    }

    private void broadcastSavedPlaylist( String key )
    {
        // Carries only the filename; the saved playlist is whatever was passed to savePlaylist.
        Intent savedIntent = new Intent();
        savedIntent.setAction( "com.dalvitix.dev3.englishaudiobible.Audio34206.PlaylistManager.broadcast.PLAYLIST_SAVED" );
        savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
        savedIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", key );

        broadcastManager.sendBroadcast( savedIntent );
    }

    private void broadcastExpandedPlaylist( Playlist playlist )
    {
        if ( playlist != null )
        {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction( "com.dalvitix.dev3.englishaudiobible.Audio34206.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // Replaces the shared playlist with the expanded one before receivers are told.
            currentPlaylist = playlist;
            expandedIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id );

            broadcastManager.sendBroadcast( expandedIntent );
        }
    }

    private void broadcastError( String fileName, String playlistId )
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction( "com.dalvitix.dev3.englishaudiobible.Audio34206.PlaylistManager.broadcast.ERROR" );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // The status name lets receivers tell error kinds apart, such as NOT_FOUND, ERROR_SAVING
        // or CANCELLED_EXPANDING; filename and id are added only when they are not null.
        errorIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS", status.name() );
        if ( fileName != null )
        {
            errorIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", fileName );
        }
        if ( playlistId != null )
        {
            errorIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        broadcastManager.sendBroadcast( errorIntent );
    }

    static Intent createLoadIntent( Context context, String filename )
    {
        Intent service = new Intent( "com.dalvitix.dev3.englishaudiobible.Audio34206.PlaylistManager.action.LOAD", null, context,
                Audio34206_PlaylistManager.class );

        service.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename );
        // A max age of 0 makes loadPlaylist accept the file whatever its age.
        service.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );

        return service;
    }

    public static String getActionPrefix()
    {
        // Also used as the SharedPreferences file name in setStatus and getStatus.
        return "com.dalvitix.dev3.englishaudiobible.Audio34206.PlaylistManager.";
    }
}
