package com.dalvitix.dev3.englishaudiobible;

/**
 * Reads a remote file's tags from its URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
    public RemoteInfoTask(MetadataCallback listener) { throw new UnsupportedOperationException("TODO"); }

    @Override
    protected Object doInBackground(String... params) { throw new UnsupportedOperationException("TODO"); }
}
