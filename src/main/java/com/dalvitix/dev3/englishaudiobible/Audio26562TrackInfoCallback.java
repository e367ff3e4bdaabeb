/*
 * Handles a metadata read for one AudioItem on Audio26562. It closes dialog 3, clears the pending
 * lookup state and copies the title, description and any metadata fields into the activity's
 * trackInfo fields. Then it opens dialog 2 and logs an analytics event. All fields are written
 * before showDialog(2), so the dialog reads this item's values.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows track info for the captured item from the loaded metadata.
 */
final class Audio26562TrackInfoCallback
			implements MetadataCallback {

		final Audio26562 owner;
		final AudioItem item;

		Audio26562TrackInfoCallback(Audio26562 audio, AudioItem audioItem) {
			owner = audio;
			item = audioItem;
		}

		@Override
		public final void onMetadata(TrackMetadata trackmetadata)
		{
			owner.removeDialog(3);
			// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
			owner.trackInfoTask = null;
			owner.gettingTrackInfoItem = null;
			owner.trackInfoTitle = item.title;
			// Null metadata blanks artist, album and year rather than leaving the previous track's
			// values.
			if(trackmetadata != null)
			{
				owner.trackInfoArtist = trackmetadata.artist;
				owner.trackInfoAlbum = trackmetadata.album;
				owner.trackInfoYear = trackmetadata.year;
			} else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// Shoutcast text never comes from this path, so it is always blanked.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}
