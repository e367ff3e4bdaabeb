/*
 * Runnable bound to one Audio26578 activity that ends a track-info lookup when no info can be
 * shown; it holds no item and sets no track-info fields.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

//-----------------------------------------------------------
final class Audio26578TrackInfoFailedTask implements Runnable {
	final Audio26578 audio;
	Audio26578TrackInfoFailedTask(Audio26578 playlistActivity) {
		audio = playlistActivity; 
	}
    @Override
    public final void run() {
    	// Dismisses dialog 3 and reports the failure with a long toast instead of showing track
    	// info.
    	audio.removeDialog(3);

    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
