/*
 * Each request runs on IntentService's worker thread, one at a time. It picks the public directory
 * and media store flag for the ringtone type, inserts a media store entry, copies the audio bytes
 * into it, makes that entry the default for the type and reports the outcome by local broadcast.
 * The broadcast always goes out, carrying RINGTONE_SET only when every step succeeded.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track out to shared storage and sets it as the ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /** Name of the audio cache map that holds the downloaded tracks' files. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Copies the AUDIO_ITEM into the public directory of its RINGTONE_TYPE, adds it to the media
     * store flagged as that sound and makes it the default one; broadcasts RINGTONE_SET or ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra falls back to TYPE_RINGTONE, and any value other than NOTIFICATION or
        // ALARM also takes the ringtone branch.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        String typeColumn;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        else {
            directory = Environment.DIRECTORY_RINGTONES;
            typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }

        // Starts as ERROR and becomes RINGTONE_SET only after the default is set, so any exception
        // or a null insert uri reports ERROR.
        String action = BROADCAST_ERROR;
        try {
            // From API 29 the media store places the file in the public directory itself.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(typeColumn, true);
            File file = null;
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            else {
                // Before API 29 the service writes the file itself at this path, and the DATA
                // column tells the media store where the file is.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // A null uri means the insert failed, so no bytes are copied and ERROR is broadcast.
            if (uri != null) {
                InputStream in = open(item, folder);
                try {
                    OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri);
                    // Nested finally blocks close both streams even when the copy throws.
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    }
                    finally {
                        out.close();
                    }
                }
                finally {
                    in.close();
                }
                // Reached only after the whole copy succeeded, so the default is never set to an
                // entry whose copy threw.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // The result intent carries CATEGORY_DEFAULT, so a receiver's filter must list that
        // category to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Opens the item's audio: the bundled file, its downloaded copy, or else its remote uri. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are opened under the folder when it is non-empty; for example, folder x and
            // uri y.mp3 open x/y.mp3.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // The cache map is looked up by its file name, and a null map or an uncached item falls
        // through to the network.
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        if (cache != null && cache.getItem(item.uri).cached) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        // openStream fetches the uri over the network on this worker thread; a malformed uri
        // throws MalformedURLException, which is an IOException.
        return new URL(item.uri).openStream();
    }
}
