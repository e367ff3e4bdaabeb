package com.dalvitix.dev3.englishaudiobible;

import android.content.res.AssetFileDescriptor;

/**
 * Reads a bundled file's tags.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(MetadataCallback listener) { throw new UnsupportedOperationException("TODO"); }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) { throw new UnsupportedOperationException("TODO"); }
}
