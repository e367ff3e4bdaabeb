/*
 * IntentService that loads a saved cache map on its worker thread, one request at a time, and
 * announces the outcome through LocalBroadcastManager, so only receivers inside this app get it.
 * On success, the map read from the file becomes the one AudioCacheService holds for that
 * filename. On any failure, nothing is published.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file EXTRA_FILENAME into a new cache map and publishes it with
 * AudioCacheService.putCacheMap. Replies LOADED, FILE_NOT_FOUND or ERROR with EXTRA_FILENAME and
 * the request's EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.dalvitix.dev3.englishaudiobible.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.dalvitix.dev3.englishaudiobible.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.dalvitix.dev3.englishaudiobible.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as LOADED and is replaced only by one of the catch blocks below.
        String reply = BROADCAST_LOADED;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(getFileStreamPath(filename)));
        } catch (FileNotFoundException e) {
            reply = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            reply = BROADCAST_ERROR;
        }
        Intent replyIntent = new Intent(reply);
        // With this category on the intent, a receiver's IntentFilter must also list
        // CATEGORY_DEFAULT to match.
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The flag is echoed back, false when the request did not carry it.
        replyIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
