/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio26570$19 implements Runnable {
  final Audio26570 outer;

  Audio26570$19(Audio26570 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
