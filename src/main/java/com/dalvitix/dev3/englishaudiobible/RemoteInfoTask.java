/*
 * Each execute does one lookup: doInBackground reads the URL given as its first parameter with a
 * MediaMetadataRetriever, and onPostExecute casts the Object result to TrackMetadata for the
 * listener. Only params[0] is read.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL. The tags, or null when none could be read, reach the
 * callback on the main thread.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
    private final MetadataCallback listener;

    public RemoteInfoTask(MetadataCallback listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        // A new retriever is made per call and released in the finally block, whether the read
        // worked or threw.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that reads over HTTP.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // The retriever throws when it cannot read the file.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onMetadata((TrackMetadata) result);
    }
}
