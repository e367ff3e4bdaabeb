/*
 * IntentService that saves one published cache map to its app file on a worker thread and reports
 * back over LocalBroadcastManager. The map is looked up when the request is handled, not when it
 * is sent, so the file gets the entries as they stand at that moment. A foreground notification is
 * raised on every start and removed when each request finishes.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map published under EXTRA_FILENAME (AudioCacheService.getCacheMap) to the app
 * file of that name. Started with startForegroundService, it runs in the foreground. Replies
 * SAVED, CANCELLED (no map is published under the name) or ERROR with EXTRA_FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.dalvitix.dev3.englishaudiobible.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.dalvitix.dev3.englishaudiobible.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dalvitix.dev3.englishaudiobible.AudioCacheSaver.broadcast.ERROR";

    /**
     * Differs from AudioCacheUpdater's id 2, so the two services' notifications are kept apart.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground is called before super.onStartCommand queues the intent, because a
        // service started with startForegroundService must call it promptly.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String reply = BROADCAST_SAVED;
        // With no map under this name, the reply is CANCELLED and the file is left as it was.
        if (cacheMap == null) {
            reply = BROADCAST_CANCELLED;
        } else {
            try {
                cacheMap.writeTo(getFileStreamPath(filename));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                reply = BROADCAST_ERROR;
            }
        }
        // The notification is removed before the reply is sent, on every outcome.
        stopForeground(true);
        Intent replyIntent = new Intent(reply);
        // With this category on the intent, a receiver's filter must also list CATEGORY_DEFAULT to
        // match.
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
