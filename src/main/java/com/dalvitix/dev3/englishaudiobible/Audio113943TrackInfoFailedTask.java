/*
 * Runnable for when track info cannot be obtained at all. It closes dialog 3 on the owning
 * activity and shows the unable_to_get_track_info message as a toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113943TrackInfoFailedTask
    implements Runnable
{

    final Audio113943 activity;

    @Override
    public final void run()
    {
        // Closes the dialog before the toast; no track info dialog is shown here.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio113943TrackInfoFailedTask(Audio113943 audio)
    {
        activity = audio;
    }
}
