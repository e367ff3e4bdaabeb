/*
 * Runnable that removes dialog 3 on the given Audio26568 and shows the unable_to_get_track_info
 * toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio26568$19 implements Runnable {

    final Audio26568 this$0;

    Audio26568$19(Audio26568 audio26568_1) {
        this$0 = audio26568_1;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
