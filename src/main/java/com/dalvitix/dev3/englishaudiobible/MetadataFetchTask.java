package com.dalvitix.dev3.englishaudiobible;

/**
 * Fetches a live stream's status page, <stream>/7.html.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {
    public MetadataFetchTask(TrackInfoLoader.ResultListener listener) { throw new UnsupportedOperationException("TODO"); }

    @Override
    protected Object doInBackground(String... params) { throw new UnsupportedOperationException("TODO"); }
}
