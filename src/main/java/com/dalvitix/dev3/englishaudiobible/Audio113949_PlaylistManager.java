/*
 * Loads, expands and saves one shared playlist on the service's worker thread, and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action: loading goes
 * through a PlaylistLoader, expanding goes through a PlaylistExpander fed with string-array
 * resources, and saving goes through a new PlaylistLoader built around the playlist. The result is
 * kept in a static field that callers read with getCurrentPlaylist. Each status change is also
 * written to private shared preferences, so other components can poll it through getStatus. Cancel
 * requests are acted on in onStartCommand on the main thread, which lets them reach a load or
 * expand that is already running.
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

public class Audio113949_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =
            "com.dalvitix.dev3.englishaudiobible.Audio113949.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Extra keys use their own prefix, without the Audio113949 segment of the action prefix, so
     * senders and receivers must use these constants rather than rebuilding the keys.
     */
    private static final String EXTRA_PREFIX =
            "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader mPlaylistLoader;
    private volatile Playlist.PlaylistExpander mPlaylistBuilder;

    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Static, so the playlist outlives each service instance; it is neither volatile nor
     * synchronized.
     */
    private static Playlist mPlaylist;
    /**
     * In-memory copy of the status; setStatus keeps the shared-preferences copy in step with it.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Once set, this stays true for the rest of this instance's life; load and expand check it,
     * but save does not.
     */
    private volatile boolean mCancelled;

    public Audio113949_PlaylistManager() {
        super("Audio113949_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        mPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return mPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, because savePlaylist reuses this field
        // for the write, and marking it cancelled would hit the save.
        if (mStatus != PlaylistStatus.SAVING &&
                mPlaylistLoader != null && (mPlaylistLoader.isRunning() ||
                mPlaylistLoader.isPending())) {
            mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (mPlaylistBuilder != null && (mPlaylistBuilder.isRunning() || mPlaylistBuilder.isPending())) {
            mPlaylistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs before the intent is queued, so a cancel reaches a load or expand already
            // running on the worker thread; stopSelf with no start id stops the service even when
            // other intents are waiting.
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mPlaylistLoader != null) {
                    mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mPlaylistBuilder != null) {
                    mPlaylistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still forwarded, so it also reaches onHandleIntent later, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (24 × 60 × 60 × 1000 = 86400000 ms); createLoadIntent passes
                // 0, which turns off the age check in loadPlaylist.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty name skips loading and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation is checked after loading finishes, so a loaded playlist is
                    // dropped here; loadPlaylist may already have set FRESH and notified
                    // AudioService before this switches to CANCELLED_LOADING.
                    if (mCancelled || (mPlaylistLoader != null && mPlaylistLoader.isCancelled()) ||
                            (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent data = new Intent();
                                data.setAction(BROADCAST_PLAYLIST_LOADED);
                                data.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast goes out,
                                // so receivers calling getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                data.putExtra(EXTRA_FILENAME, fileName);
                                data.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                mLocalBroadcastManager.sendBroadcast(data);
                            }
                        } else {
                            Intent data =
                                    new Intent();
                            data.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            data.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING if the loader failed without
                            // throwing.
                            data.putExtra(EXTRA_STATUS, mStatus.name());
                            data.putExtra(EXTRA_FILENAME, fileName);
                            mLocalBroadcastManager.sendBroadcast(data);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    final String sourceId = playlist.id;

                    // An id of 0 is not a valid resource, so getStringArray would throw
                    // Resources.NotFoundException; callers must supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // This checks cancellation before any expansion work; the return skips every
                    // later step for this intent.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            mPlaylistBuilder =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (mPlaylistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander starts from the current playlist's tracks, id and
                                // name before expand gets the resource arrays.
                                mPlaylistBuilder.files = playlist.files;
                                mPlaylistBuilder.titles = playlist.titles;
                                mPlaylistBuilder.descriptions = playlist.descriptions;
                                mPlaylistBuilder.trackTypes = playlist.trackTypes;
                                mPlaylistBuilder.path = playlist.path;

                                // Expansion runs synchronously on the worker thread, so the
                                // expander's cancel() from onStartCommand or onDestroy is the only
                                // way to interrupt it.
                                expandedPlaylist = mPlaylistBuilder.expand(files, titles,
                                                descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that arrives during expansion discards the result, and the error
                    // carries the source playlist id.
                    if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, sourceId);
                    } else {

                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the playlist as it was before expansion.
                            AudioService.onPlaylistExpanded(playlist);

                            if (expandedPlaylist != null) {
                                Intent data = new Intent();
                                data.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                data.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is swapped before broadcasting, for the
                                // same reason as in the load path.
                                setCurrentPlaylist(expandedPlaylist);
                                data.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                mLocalBroadcastManager.sendBroadcast(data);
                            }

                            // Saving happens after the expanded broadcast, so the status moves on
                            // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, sourceId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Whatever playlist is current gets saved; if there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it loaded, was not cancelled or failed, and is young enough;
     * every other path returns null with the status set to explain why.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        mPlaylistLoader = new Playlist.PlaylistLoader();

        if (mPlaylistLoader != null) {
            try {
                // now is taken before load, so age is measured from the start of the request.
                // Example: with a maxAge of 86400000 and a timestamp two days earlier, age is
                // 172800000, which exceeds the maximum, so the status becomes STALE and the method
                // returns null.
                long now = System.currentTimeMillis();

                mPlaylistLoader.load(this, fileName);

                if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.hasFailed()) {
                    long age = now - mPlaylistLoader.timestamp;
                    // A negative age (a timestamp later than now) also counts as stale; a maxAge
                    // of 0 or less accepts any age.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = mPlaylistLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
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

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the field that onStartCommand and onDestroy cancel, so from here on
            // they act on the save loader.
            mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
            if (mPlaylistLoader == null) {
                return;
            }
            try {
                mPlaylistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent data = new Intent();
                data.setAction(BROADCAST_PLAYLIST_SAVED);
                data.addCategory(Intent.CATEGORY_DEFAULT);
                data.putExtra(EXTRA_FILENAME, fileName);
                mLocalBroadcastManager.sendBroadcast(data);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the input is invalid (null playlist, or a null or empty name) or when save
        // throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so the stored status is already in place before the broadcast
     * that follows each call.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;

        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113949.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // The key STATUS holds the enum constant's name, which getStatus turns back with
                // valueOf.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until setStatus has run once; valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.Audio113949.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * The status is read once into a local so that both comparisons test the same value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so a load started by this intent accepts a
     * playlist of any timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio113949_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Receivers get the current status name; the filename and the playlist id are added only when
     * they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent data = new Intent();
        data.setAction(BROADCAST_ERROR);
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) data.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) data.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        mLocalBroadcastManager.sendBroadcast(data);
    }

    /**
     * Exposes the action prefix so other components can match or build the action strings.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
