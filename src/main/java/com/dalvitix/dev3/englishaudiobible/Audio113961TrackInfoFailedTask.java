/*
 * Runnable holding only the owner activity, which is also the context for the long
 * unable_to_get_track_info toast; no track field is touched.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113961TrackInfoFailedTask implements Runnable {
	
	final Audio113961 owner;
	
	Audio113961TrackInfoFailedTask( final Audio113961 owner ) {
		this.owner = owner;
	}
	
	@Override
	public final void run( ) {
		// Unlike the other track info paths, dialog 2 is not shown; only a toast appears.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
