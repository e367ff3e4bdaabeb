/*
 * Holds one Audio113939 and one AudioItem so that a TrackInfoLoader can report back without
 * knowing either. onResult passes the bound item with the metadata to showTrackInfo, and onError
 * touches only lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

/** Receives the result of a track info lookup for an AudioItem. */
final class Audio113939TrackDownloadListener implements TrackInfoLoader.ResultListener {

    /**
     * Each listener is bound to one item, whose lookup result it passes on.
     */
    Audio113939TrackDownloadListener(final Audio113939 pOwner,
        final AudioItem pItem) {
        owner = pOwner;
        item = pItem;
    }

    @Override
    public final void onResult(final ShoutcastMetadata result) {
        // The result is passed on exactly as received, with no null or empty check of its own at
        // this point.
        owner.showTrackInfo(item, result);
    }

    /**
     * Called if an error occurs; the text is kept for error codes -3 and -1.
     */
    @Override
    public final void onError(final String html, final int result) {
        if (result == -3 || result == -1) {
            // Only the latest text is kept; each matching error overwrites the previous one, and
            // other codes leave it unchanged.
            owner.lastBadHtml = html;
        }
    }

    /** The Audio113939. */
    private final Audio113939 owner;

    /** The component AudioItem. */
    private final AudioItem item;

}
