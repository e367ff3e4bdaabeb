/*
 * Reads a track's tags off the main thread as a TrackInfoTask. doInBackground gives the
 * descriptor's byte range to a MediaMetadataRetriever and builds the result with
 * TrackMetadata.read. onPostExecute casts that result and passes it to the MetadataCallback given
 * at construction.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled file's tags from the one AssetFileDescriptor it is given, which it closes. The
 * tags, or null when none could be read, reach the callback on the main thread.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final MetadataCallback listener;

    public AssetInfoTask(MetadataCallback listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's slice, because an asset
            // descriptor can point into the middle of the packaged APK file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // The retriever throws when it cannot read the file.
            return null;
        } finally {
            try {
                // The retriever is released before the descriptor is closed, and both happen
                // whether the read succeeded or failed.
                retriever.release();
                fd.close();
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
