/*
 * Downloads one file per request on the IntentService worker thread and reports each stage as a
 * local broadcast: DOWNLOADING, then PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast
 * carries the request's extras plus its own. Cancel requests are handled in onStartCommand on the
 * main thread. There they set the service's volatile cancelled flag and the flag on the current
 * ProgressBroadcaster, whose onProgress hands it back to ResumableDownloader. downloadFile holds a
 * Wi-Fi lock for the length of the transfer, and ResumableDownloader does the network and file
 * work.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    public static final String ACTION_CANCEL = "com.dalvitix.dev3.englishaudiobible.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI = "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dalvitix.dev3.englishaudiobible.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.dalvitix.dev3.englishaudiobible.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalvitix.dev3.englishaudiobible.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.dalvitix.dev3.englishaudiobible.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.dalvitix.dev3.englishaudiobible.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.dalvitix.dev3.englishaudiobible.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.dalvitix.dev3.englishaudiobible.extra.TIMESTAMP";

    /**
     * Set in onCreate and used for every broadcast, so the service only talks to receivers inside
     * this app process.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * These three fields are written on the worker thread and read in onStartCommand on the main
     * thread, hence volatile; fromUri and timestamp identify the download a cancel request is
     * compared against.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download in downloadFile, so cancelling reaches only the transfer that is
     * running now.
     */
    ProgressBroadcaster progressListener;

    @Override
    public void onDestroy() {
        // Setting both flags when the service is torn down makes a running transfer see a cancel
        // at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A zero on either side skips the check; otherwise the cancel must not be
                    // older than the running request: cancel 100 against running 90 matches,
                    // cancel 80 against running 90 does not.
                    boolean matchingTimestamps = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // && binds tighter than ||, so a cancel without EXTRA_FROM_URI cancels
                    // whatever is running, while one with a URI needs a non-empty match and
                    // matching timestamps.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && matchingTimestamps) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // The cancel intent is still passed on and queued here, which is why onHandleIntent has to
        // skip it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel intent was dealt with in onStartCommand; it is no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing EXTRA_OVERWRITE means an existing target is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, because downloadFile can return a file even when the
            // transfer was cancelled, and that case must report CANCELLED, not DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }
            // A null result means an error broadcast was already sent inside downloadFile, so
            // nothing more is sent here.
            if (file != null) {
                String toPath2 = file.getAbsolutePath();
                Intent messageIntent = new Intent();
                messageIntent.setAction(BROADCAST_DOWNLOADED);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    messageIntent.putExtras(intent.getExtras());
                }
                messageIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                messageIntent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath2);
                broadcastManager.sendBroadcast(messageIntent);
            }
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null) {
            return null;
        }
        if (toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        // When the target is a directory, the file name is guessed from the URL and the file goes
        // inside that directory.
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, fileName);
        }
        // An existing file is returned without a DOWNLOADING broadcast, but onHandleIntent still
        // reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Without reference counting, a single release in the finally block frees the lock
                // however acquire went.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toPath2 = toFile.getAbsolutePath();
            Intent messageIntent = new Intent();
            messageIntent.setAction(BROADCAST_DOWNLOADING);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                messageIntent.putExtras(intent.getExtras());
            }
            messageIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
            messageIntent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath2);
            broadcastManager.sendBroadcast(messageIntent);
            // The listener gets its own copy of the request intent so that its PROGRESS broadcasts
            // carry the same extras.
            progressListener = new ProgressBroadcaster(fromUri, new Intent(intent));
            ResumableDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            // On an I/O failure an ERROR broadcast goes out with the exception message, and the
            // null return keeps DOWNLOADED from being sent.
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Runs on success, failure or any thrown exception, so the lock is never left held
            // after this method.
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_CANCELLED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                messageIntent.putExtras(extras);
            }
        }
        messageIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(messageIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                messageIntent.putExtras(extras);
            }
        }
        messageIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        messageIntent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Sends a PROGRESS broadcast for each progress callback and carries the cancel flag back into
     * the download loop.
     */
    private final class ProgressBroadcaster implements ResumableDownloader.ProgressListener {
        ProgressBroadcaster(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never under 2 MiB: 100 MiB gives 5 MiB, while 10 MiB
            // gives 524,288 bytes and so 2 MiB; before setTotalBytes is called the total is 0,
            // which also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Set from onStartCommand or onDestroy while the download runs on the worker thread.
         */
        boolean cancelled;

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent messageIntent = new Intent();
                messageIntent.setAction(BROADCAST_PROGRESS);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    messageIntent.putExtras(originalIntent.getExtras());
                }
                messageIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                messageIntent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
                messageIntent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(messageIntent);
            }
            // Broadcasts stop once the flag is set, and the flag is returned on every call so the
            // caller learns of the cancel.
            return cancelled;
        }
    }

}
