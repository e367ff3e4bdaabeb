/*
 * Passes the outcome of a TrackInfoLoader request for one AudioItem back to its Audio114208
 * screen, sending results to showTrackInfo and recording certain error text in lastBadHtml. It
 * holds no state beyond the two references given at construction.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
     * Handles failures and results from the trackInfoLoader
     */
    final class Audio114208TrackDownloadListener implements TrackInfoLoader.ResultListener {
        final Audio114208 outer;
        final AudioItem item;

        Audio114208TrackDownloadListener(Audio114208 audio, AudioItem audioItem) {
            outer = audio;
            item = audioItem;
        }

        @Override
		public final void onResult(ShoutcastMetadata metadata) {
            // Results are handed to the outer instance together with the item they were requested
            // for.
            outer.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String html, int failCode) {
            // Only fail codes -3 and -1 keep the returned html. All other failures are ignored
            // here.
            if (failCode == -3 || failCode == -1) {
                // A later error with one of these codes overwrites the text stored before.
                outer.lastBadHtml = html;
            }
        }
    }
