/*
 * IntentService that records a completed download in a cache file. It prefers the map published
 * under the filename, so a live map is changed in place and its statusCallback hears the
 * DOWNLOADED change. Otherwise it reads the file, or starts an empty map when there is no file;
 * that map is written back but never published. The setters run before writeTo, so a write failure
 * still leaves a live map updated.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a cache file other than the service's current one (its one action
 * is SET_DOWNLOADED): sets EXTRA_KEY in cache and DOWNLOADED with EXTRA_PATH in the map published
 * under EXTRA_AUDIO_CACHE_FILENAME, or else in that app file's map, and saves the map to the file.
 * Started with startForegroundService, it runs in the foreground. Replies SAVED or ERROR with all
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
    public static final String BROADCAST_SAVED = "com.dalvitix.dev3.englishaudiobible.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.dalvitix.dev3.englishaudiobible.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Differs from AudioCacheSaver's id 1, so both notifications can be shown at once.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super.onStartCommand, because a service started with
        // startForegroundService must call startForeground promptly.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String reply = BROADCAST_SAVED;
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // Lookup order: the published map, then the file, then a new empty map. Only a
            // published map is shared with other code.
            if (cacheMap == null)
                cacheMap = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            // Path, in-cache flag and state are each set under their own lock. The status
            // notification comes last, after the path is set.
            cacheMap.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            cacheMap.setInCache(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The map is written to the file even when it is the published one.
            cacheMap.writeTo(file);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            reply = BROADCAST_ERROR;
        }
        // The notification is removed before replying, on success and on error.
        stopForeground(true);
        Intent replyIntent = new Intent(reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied into the reply, so receivers get KEY, PATH and the
        // autoplay extras back unchanged, whatever the outcome.
        replyIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
