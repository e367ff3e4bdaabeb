/*
 * Ends a track-info request on Audio26553 that produced nothing to show, closing progress dialog 3
 * before the toast appears.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Reports failure with a long toast; no track info fields are set.
 */
final class Audio26553TrackInfoFailedTask implements Runnable
{
	final Audio26553 outer;

	Audio26553TrackInfoFailedTask(Audio26553 _outer) {
		outer = _outer;
	}

	@Override
    public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
