package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Reports failure with a long toast; no track info fields are set.
 */
final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio26553 outer;

	UnableToGetTrackInfoRunnable(Audio26553 _outer) {
		outer = _outer;
	}

	@Override
    public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
