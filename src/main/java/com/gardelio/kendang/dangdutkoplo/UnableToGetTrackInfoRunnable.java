/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained, using the
 * Audio159603 as the toast's context.
 */
package com.gardelio.kendang.dangdutkoplo;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
  final Audio159603 audio;

  UnableToGetTrackInfoRunnable(Audio159603 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
