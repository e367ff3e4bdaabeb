/*
 * Runnable for a lookup that yields nothing: it shows the unable_to_get_track_info message without
 * opening dialog 2 or changing any trackInfo field.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

// Referenced classes of package com.dalvitix.dev3.englishaudiobible:
//            Audio113409

final class Audio113409TrackInfoFailedTask implements Runnable
{

    /**
     * Used both as the dialog owner and as the Context for the toast.
     */
    final Audio113409 owner;

    Audio113409TrackInfoFailedTask(Audio113409 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 first. 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
