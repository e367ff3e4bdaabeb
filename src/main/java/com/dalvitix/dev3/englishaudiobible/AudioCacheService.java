/*
 * Runs an Android service that keeps a map from audio URLs to cache entries, hands downloads,
 * saves and loads of that map to helper services, and follows their results through local
 * broadcasts. Requests arrive as start intents or direct calls. startDownload either reports a
 * file already on disk or queues a FileDownloader job, raising a counter that keeps the service in
 * the foreground until the matching finishDownload. Maps are kept by filename in a static registry
 * so the saver and loader services can exchange them by name, while savingFilename and
 * loadingFilename stop a second save or load of the same file from starting. Status changes stamp
 * lastChangeTime and successful saves set lastSaveTime, so hasChanged tells whether unsaved edits
 * exist.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements TrackInfoLoader {

    /**
     * Name of the private SharedPreferences file that holds the notfound_ flags, written by
     * markNotFound and read by loadForMerge.
     */
    private final static String CACHE_SERVICE_PREFETENCES = "AudioCacheService";

    /**
     * Every send and every receiver registration in this class goes through this
     * LocalBroadcastManager, so the traffic stays inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and reused for each progress update.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static registry of cache maps by filename, created lazily by putCacheMap and null until the
     * first put. It is a ConcurrentHashMap, so it can be read and written from several threads,
     * but it rejects null keys and values.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * URLs with a job in flight. It is null whenever empty, because removeDownloading drops the
     * set once its last member is removed.
     */
    private Set<String> downloadingUrls;
    /**
     * Number of startDownload calls not yet balanced by finishDownload. While it is above zero,
     * the service stays in the foreground.
     */
    private int activeDownloads;

    /**
     * Filename of the map held in cacheMap. It stays empty until switchCache sets it.
     */
    private String currentFilename = "";
    /**
     * Filename whose load should follow the save now running. Each saver outcome starts a loader
     * for it when it is non-empty, and startLoader or a matching LOADED reply clears it.
     */
    private String pendingFilename = "";

    /**
     * Start time of the last save that succeeded, copied from savingStartTime.
     */
    private long lastSaveTime;
    /**
     * Time of the last status change or load. hasChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Filename now being saved, or empty. saveFile skips a second save of the same name until the
     * saver receiver clears this field.
     */
    private String savingFilename;
    /**
     * Filename now being loaded, or empty. It guards startLoader in the same way savingFilename
     * guards saveFile.
     */
    private String loadingFilename;
    /**
     * Taken when a save starts, not when it ends. Changes made while the save runs therefore stay
     * newer than lastSaveTime and get saved again.
     */
    private long savingStartTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set as the status callback of the active map. It records the change time for hasChanged,
     * broadcasts the new state, then forwards it to externalStatusListener if one is set.
     */
    private TrackInfoLoader.StatusCallback statusCallback = new TrackInfoLoader.StatusCallback() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(file, status);
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(file, status);
        }
    };
    private StatusCallback externalStatusListener;
    /**
     * Passed to every cache map built here. It turns the map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast whose unable_to_delete_file message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String filename, String path, boolean success) {
            if (success)
                broadcastDeleted(filename, path);
            else
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The active map. It is built with only deleteCallback; onCreate attaches its status callback.
     * onDestroy sets it to null, so the wrappers below guard against null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Sets up the notification channel, attaches the callbacks and the cache directory to the
     * active map, and registers four local receivers, one per helper service. Each registration is
     * skipped while a receiver is still held.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id audio_cache must match the
        // one given to the builder in getNotificationBuilder. Low importance, no badge, no lights
        // or vibration, and hidden on the lock screen keep the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map so the callback assignment below has a real map to
        // attach to.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteCallback);
        cacheMap.statusCallback = statusCallback;
        // cacheDir is set through the class name, so this one assignment applies to every
        // AudioCacheMap, not just the active one.
        AudioCacheMap.cacheDir = getCacheDir();

        // FileDownloader reports on five actions: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and
        // ERROR. All of them are handled by FileDownloaderReceiver.
        if (downloaderReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // savingFilename is reset to empty here so the first saveFile call is not taken for a
        // duplicate save.
        if (saverReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }

        // Besides LOADED, CANCELLED and ERROR, the loader can report FILE_NOT_FOUND. For merge
        // loads, that reply flags the file so loadForMerge skips it later.
        if (loaderReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        // The updater reports on changes it writes into cache files other than the current one, at
        // the request of startUpdater.
        if (updaterReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing beyond getting the service
        // started. START_NOT_STICKY means a service killed by the system is not recreated unless
        // new start intents arrive.
        String action = intent.getAction();
        if (action.equals(ACTION_START)){
        } else if (action.equals(ACTION_SAVE_CACHE)){
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no filename extra, the save targets the current cache file. With neither,
            // saveFile gets an empty name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED set, the save runs only when a change came after the start of
            // the last successful save. Without it, the save is attempted regardless, still
            // subject to saveFile's own checks.
            if (
                    !intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) ||
                    hasChanged()
            ) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)){
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // Uses the same fallback to currentFilename as the save branch. startLoader ignores an
            // empty name or a file that is already loading.
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)){
        } else if (action.equals(ACTION_DOWNLOAD)){
            // Replays a download request from extras. overwrite and autoplay default to false and
            // the completion PendingIntent to null.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            startDownload(
                    fromUri,
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );
        } else if (action.equals(ACTION_DELETE)){
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the active map under currentFilename only when hasChanged is true. It runs on destroy,
     * when the last download finishes, and from requestSave.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long startTime = System.currentTimeMillis();
            saveFile(currentFilename, cacheMap);
        }
    }

    private void saveFile(String filename) {
        saveFile(filename, cacheMap);
    }

    /**
     * Starts a save unless the name is empty, the map is null, or a save of that same name is
     * already running. The map is registered first so the saver can fetch it by the filename in
     * the intent, and the start time is kept for lastSaveTime. startForegroundService requires the
     * started service to call startForeground shortly after, on Android O and later.
     */
    private void saveFile(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)){
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader for a name that is non-empty and not already loading. A pending load
     * for the same name is cleared because this call covers it. No MERGE_AND_DELETE flag is sent,
     * so the loader receiver switches to the result only if the name is still current.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    //============================================================
    //          static tracking methods
    //============================================================

    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        // A null map removes the entry, and an empty or null filename is ignored. These checks
        // keep null keys and values away from the ConcurrentHashMap, which would otherwise throw.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, when no map has ever been registered, or when nothing is
     * stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    //============================================================
    //          cache management methods
    //============================================================

    public final void loadForMerge(String filename) {
        // Starts a load flagged MERGE_AND_DELETE for another cache file, unless that file was
        // marked not found earlier or is the current file. The loader's LOADED reply then goes to
        // mergeAndDelete. filename must be non-null.
        if (filename.length() > 0){
            boolean notFound = false;
            if (filename.length() > 0){
                SharedPreferences sharedPreferences = getSharedPreferences(CACHE_SERVICE_PREFETENCES, Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    // A missing key reads as false, so a file that was never marked is loaded.
                    notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Makes the map registered under filename the active one. If none is registered, a new empty
     * map is registered and a load is started to fill it. If one exists, it receives this
     * service's callbacks and, when preserveChanges is set and it is a different object, is merged
     * from the active map first. currentFilename is updated in both cases.
     */
    private void switchCache(String filename, boolean preserveChanges) {
        AudioCacheMap existingCacheMap = getCacheMap(filename);
        if (existingCacheMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusCallback = statusCallback;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            existingCacheMap.deleteCallback = deleteCallback;
            existingCacheMap.statusCallback = statusCallback;
            // The registered map is already the active map, so there is nothing to merge.
            if (preserveChanges && cacheMap != null && existingCacheMap == cacheMap)
                ;
            else if (preserveChanges && cacheMap != null)
                existingCacheMap.mergeFrom(cacheMap);
            cacheMap = existingCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Switches to the cache for filename; asking for the current name does nothing. The outgoing
     * map is registered under its own name and a save is started before the switch, and
     * switchCache then runs without merging. filename must be non-null.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename))
                    return;
                else if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, cacheMap);
                    saveFile(currentFilename);
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * True when a change or load happened after the start of the last successful save. Both times
     * start at zero, so a new service reports no changes until something happens.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use. Adding a URL twice stores it once, so a single removal
     * clears it however many times it was added.
     */
    private void addDownloading(String url) {
        if (downloadingUrls == null)
            downloadingUrls = new android.support.v4.util.ArraySet<String>();
        downloadingUrls.add(url);
    }

    /**
     * Dropping the empty set makes isDownloading see null and answer false.
     */
    private void removeDownloading(String url) {
        if (downloadingUrls != null) {
            downloadingUrls.remove(url);
            if (downloadingUrls.isEmpty())
                downloadingUrls = null;
        }
    }

    /**
     * False for a null URL or when nothing is downloading.
     */
    boolean isDownloading(String url) {
        return (
            downloadingUrls != null &&
            url != null &&
            downloadingUrls.contains(url)
        );
    }

    /**
     * Short form of startDownload with no overwrite and no completion PendingIntent.
     */
    public final boolean download(String fromUri, boolean autoPlay){
        return startDownload(
            fromUri, false, autoPlay, null
        );
    }

    /**
     * Built once and reused, so each progress update changes only the text and the bar.
     * setOnlyAlertOnce keeps later updates silent, and setOngoing keeps the notice from being
     * swiped away while the service is in the foreground.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the file is already cached or a job was queued, and false otherwise. The
     * service enters the foreground and the counter is raised before any check, so every exit that
     * queues nothing calls finishDownload to undo it. A URL that is already downloading returns
     * true at once and leaves the counter untouched.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent){
        if (isDownloading(fromUri))
            return true;
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        ++activeDownloads;
        // Uses the same notification id as the PROGRESS handler below, so progress updates replace
        // this notice instead of adding new ones.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Unless overwriting, a recorded path whose file still exists counts as a hit. The
            // state becomes READY, ALREADY_IN_CACHE is broadcast with the path, and the raised
            // counter is released.
            if (
                !overwrite &&
                cacheMap.hasPath(fromUri)
            ) {
                String path = cacheMap.getPath(fromUri);
                // A recorded path alone is not enough. If the file was removed from disk, control
                // falls through to a fresh download.
                if ((new File(path)).exists()){
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(intent);
                    finishDownload();
                    return true;
                }
            }

            // With caching disabled nothing is queued and false is returned, after the counter
            // raised above is brought back down.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            if (cacheEnabled){
                // QUEUED is set before the job starts, so cancelDownload can already act on this
                // URL.
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                // A fresh temporary path is recorded for the URL, and that stored path is what the
                // downloader is given as its target.
                String path = cacheMap.createTempPath(fromUri);
                cacheMap.setPath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // The current cache filename travels with the job. The receiver compares it with
                // currentFilename to decide ownRequest, and jobs from another cache file go on to
                // the updater.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoPlayIntent != null){
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                }

                // The downloader always receives false here. This method's overwrite argument only
                // decides whether the cache check above is skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // Responses typed text/html are listed as unacceptable, which lets the downloader
                // reject them.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                startService(intent);
                // The URL is marked after the job starts, so a repeated call returns early at the
                // top and does not raise the counter again.
                addDownloading(fromUri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    /**
     * Sends a CANCEL action only for a URL in QUEUED or DOWNLOADING state. The counter and the
     * downloading set are released later, when the CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String fromUri){
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState status = cacheMap.getState(fromUri);
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    // The current cache filename is included so the CANCELLED reply is recognized
                    // as ownRequest.
                    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever caching is on and the URL has a recorded path, although the file is
     * deleted later by FileDeleteTask. On success the entry is marked not in cache and READY, then
     * DELETED is broadcast; on failure the error names the path. A file already gone is only
     * marked, with no broadcast, and an empty path changes nothing yet still returns true.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (
            cacheMap != null &&
            uri != null &&
            uri.length() > 0 &&
            CacheSettings.isCacheEnabled() &&
            cacheMap.hasPath(uri)
        ) {
            final String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(
                        new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success){
                                    cacheMap.setInCache(uri, false);
                                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    );
                    deleteTask.execute(new String[]{ path });
                } else {
                    cacheMap.setInCache(uri, false);
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    // - WRAPPER FUNCTIONS FOR CACHEMAP ------------------------------

    public final CacheItem getItem(String key){
        // These wrappers forward to the active map and fall back to neutral values once it is null
        // after onDestroy: an empty item here, then false, -1 progress, NONE state or an empty
        // path below.
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean hasEntry(String key){
        if (cacheMap != null)
            return cacheMap.contains(key);
        return false;
    }

    public final boolean hasPath(String key){
        if (cacheMap != null)
            return cacheMap.hasPath(key);
        return false;
    }

    public final void setInCache(String key, boolean inCache){
        if (cacheMap != null)
            cacheMap.setInCache(key, inCache);
    }

    @Override
    public final int getProgress(String key) {
        if (cacheMap != null)
            return cacheMap.getProgress(key);
        return -1;
    }

    public final void setProgress(String key, int progress){
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    @Override
    public final CacheItem.CacheState getState(String key) {
        if (cacheMap != null)
            return cacheMap.getState(key);
        return CacheItem.CacheState.NONE;
    }

    public final void setState(String key, CacheItem.CacheState status){
        if (cacheMap != null)
            cacheMap.setState(key, status);
    }

    public final void setProgressAndState(String key, int progress, CacheItem.CacheState status){
        if (cacheMap != null)
            cacheMap.setProgressAndState(key, progress, status);
    }

    public final String getPath(String key){
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    //============================================================
    //          lifecycle methods
    //============================================================

    @Override
    public void onDestroy() {
        // The saving and loading names are reset with their receivers. Because the receivers are
        // removed before saveIfChanged below, the saver's reply to that last save is not handled
        // here.
        if (downloaderReceiver != null){
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null){
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null){
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The callbacks are detached so the map, which the static registry may still hold, no
        // longer calls into this destroyed service.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Bound clients receive a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    //============================================================
    //          broadcasting methods
    //============================================================

    public static final String BROADCAST_STATUS_CHANGE = "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Actions of the local broadcasts this service sends. Every one of them carries
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_LOADED = "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR";

    /**
     * Extra keys used in the broadcasts above and in intents to and from the helper services.
     */
    public static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dalvitix.dev3.englishaudiobible.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.dalvitix.dev3.englishaudiobible.extra.FILE";

    /**
     * The state is sent as its enum name string, so receivers compare it against CacheState names.
     */
    private void broadcastStatusChange(String file, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast with an empty file extra and no message, used when the failing helper gave
     * no detail.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast carrying the message and the filename or URL it concerns.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    //============================================================
    //          control extras
    //============================================================

    public static final String ACTION_START = "com.dalvitix.dev3.englishaudiobible.AudioCache.action.START";
    /**
     * Start actions understood by onStartCommand.
     */
    public static final String ACTION_SAVE_CACHE = "com.dalvitix.dev3.englishaudiobible.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.dalvitix.dev3.englishaudiobible.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.dalvitix.dev3.englishaudiobible.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE";

    /**
     * EXTRA_KEY and EXTRA_PATH name the entry and file in updater requests and replies; the others
     * configure downloads, loads and saves.
     */
    public static final String EXTRA_KEY = "com.dalvitix.dev3.englishaudiobible.extra.KEY";
    public static final String EXTRA_PATH = "com.dalvitix.dev3.englishaudiobible.extra.PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.dalvitix.dev3.englishaudiobible.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalvitix.dev3.englishaudiobible.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.dalvitix.dev3.englishaudiobible.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_MERGE_AND_DELETE = "com.dalvitix.dev3.englishaudiobible.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.dalvitix.dev3.englishaudiobible.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalvitix.dev3.englishaudiobible.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.dalvitix.dev3.englishaudiobible.extra.TIMESTAMP";

    /**
     * Handles only replies for the save now running, matched by filename, so replies for older
     * saves are ignored. Only SAVED moves lastSaveTime. All three outcomes clear savingFilename
     * and start any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Example: a save starts at t=1000 and a change arrives at t=1500. On SAVED,
                    // lastSaveTime becomes 1000, so hasChanged stays true and the next check saves
                    // again.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)){
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)){
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A load flagged MERGE_AND_DELETE is handed to mergeAndDelete. A plain load is used only if
     * its filename is still current, otherwise it is dropped. CANCELLED is matched against
     * loadingFilename. For merge loads, an error is not reported, and FILE_NOT_FOUND only records
     * the file as missing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The map registered under this name becomes active. preserveChanges is
                        // true, so if it is not already the active map, the active map is merged
                        // into it.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        // Counts as a change, so the loaded map is saved again at the next save
                        // check.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)){
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)){
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false) && filename != null && filename.equals(loadingFilename)){
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }


    }

    /**
     * Records in preferences that a cache file is gone, so loadForMerge skips it from then on.
     * apply writes in the background without blocking the caller.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0){
            SharedPreferences sharedPreferences = context.getSharedPreferences(CACHE_SERVICE_PREFETENCES, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Takes over a separately loaded cache, then deletes its file and marks it as not found
    private boolean mergeAndDelete(String filename) {
        // Acts only for a non-current file whose loaded map is registered. That map takes the
        // callbacks, merges from the active map, becomes active and is registered under
        // currentFilename. The old file in private storage is then deleted, flagged not found and
        // removed from the registry. The caller stamps a change after a true result, so the merged
        // map is saved later.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap cache = getCacheMap(filename);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteCallback = deleteCallback;
                    cache.statusCallback = statusCallback;
                    if (cache != cacheMap &&cacheMap != null)
                        cache.mergeFrom(cacheMap);
                    cacheMap = cache;
                    putCacheMap(currentFilename, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete result is ignored, since the not-found flag set below already stops
                // further merge loads.
                File existingFile = getFileStreamPath(filename);
                String existingFilePath = existingFile.getAbsolutePath();
                if (existingFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(
                        new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onDeleted(boolean success) {
                            }
                        }
                    );
                    deleteTask.execute(new String[]{existingFilePath});
                }
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null)
                    AudioCacheService.cacheMaps.remove(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * Applies FileDownloader broadcasts to the active map. ownRequest is true when the job was
     * started under the current cache filename; otherwise a broadcast counts only if the active
     * map already holds the URL. DOWNLOADED for another cache file also goes to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            final String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean ownRequest = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Marking the URL as downloading lets its later DOWNLOADED, CANCELLED or ERROR
                // broadcast release a download through finishDownload.
                if (fromUri != null && fromUri.length() > 0 && (ownRequest || cacheMap.contains(fromUri))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addDownloading(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }
            if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (ownRequest || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setInCache(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent is sent once the file is in place. A
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // Read before removeDownloading, which would otherwise make isDownloading
                        // false and skip finishDownload.
                        boolean wasDownloading = (ownRequest || isDownloading(fromUri));
                        removeDownloading(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasDownloading)
                            finishDownload();
                    }
                    // A job started for another cache file is passed on with this intent, so that
                    // file's saved map records the download through AudioCacheUpdater.
                    if (!ownRequest) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(audioCacheFilename, fromUri, path, intent);
                    }
                }
            }
            if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS".equals(action)){
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (ownRequest || cacheMap.contains(fromUri))) {
                    // The byte counts are cast to int for setProgress. Example: 512 of 2048 bytes
                    // gives a bar a quarter full, labelled with the file's name.
                    long progress = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Only the last path segment is shown, as extracted by getFileName.
                    String text = path != null ? getFileName(path) : "";
                    Notification notification = getNotificationBuilder()
                        .setContentText(text)
                        .setProgress(
                            (int)totalBytes,
                            (int)progress,
                            false
                        ).build();
                    // Reuses the foreground notification id, so the bar updates the existing
                    // notice.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED".equals(action)){
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (ownRequest || cacheMap.contains(fromUri))) {
                    // The state is set whenever the URL is relevant, but the download is released
                    // only when this service was counting it or started it.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (ownRequest || isDownloading(fromUri)) {
                        removeDownloading(fromUri);
                        finishDownload();
                    }
                }
            }
            if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR".equals(action)){
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (ownRequest || cacheMap.contains(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A message from the downloader is forwarded together with the URL; without
                    // one, a bare error is sent instead.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (ownRequest || isDownloading(fromUri)) {
                        removeDownloading(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Example: with two jobs queued the counter is 2. The first finish brings it to 1 and the
     * service stays in the foreground. The second brings it to 0, saves if changed and leaves the
     * foreground, removing the notice. The value is clamped so extra calls leave it at zero.
     */
    private void finishDownload(){
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Asks AudioCacheUpdater to mark url as downloaded to path inside the cache file
     * audioCacheFilename. A missing value skips the request. The downloader's extras are copied
     * first so the autoplay settings come along, and the explicit extras set afterwards override
     * any copied keys of the same name.
     */
    private void startUpdater(final String audioCacheFilename, String url, String path, Intent autoplayIntent) {
        if (audioCacheFilename == null || audioCacheFilename.isEmpty())
            return;
        if (url == null || url.isEmpty())
            return;
        if (path == null || path.isEmpty())
            return;

        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (autoplayIntent != null)
            intent.putExtras(autoplayIntent.getExtras());
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
        intent.putExtra(EXTRA_KEY, url);
        intent.putExtra(EXTRA_PATH, path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns the text after the last forward slash, or after the last backslash when there is no
     * forward slash. For example, a/b/c.mp3 gives c.mp3, and a name with neither separator is
     * returned whole.
     */
    private static String getFileName(String fullPath){
        if (fullPath == null)
            return "";
        int slash = fullPath.lastIndexOf('/');
        if (slash < 0)
            slash = fullPath.lastIndexOf('\\');
        if (slash >= 0)
            return fullPath.substring(slash + 1);
        else
            return fullPath;
    }

    /**
     * On SAVED, sends the autoplay PendingIntent if asked, broadcasts DOWNLOADED with the key and
     * path, and releases the download if the key is still tracked. CANCELLED and ERROR only
     * release a tracked download and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0){
                    String path = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    if (isDownloading(key)) {
                        removeDownloading(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isDownloading(key)){
                    removeDownloading(key);
                    finishDownload();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isDownloading(key)){
                    removeDownloading(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * With a service instance, saves directly when there are changes. Otherwise it sends
     * SAVE_CACHE with ONLY_IF_CHANGED, which starts the service if needed; a freshly started
     * service has no current filename or changes, so it saves nothing. A null context does
     * nothing.
     */
    static void requestSave(Context context, AudioCacheService service){
        if (context != null) {
            if (service != null) {
                service.saveIfChanged();
            } else {
                Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
                context.startService(intent);
            }
        }
    }
}
