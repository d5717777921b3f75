/*
 * Removes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.gardelio.kendang.dangdutkoplo;

import android.widget.Toast;

final class Audio374624TrackInfoErrorRunnable implements Runnable {
    final Audio374624 activity;

    Audio374624TrackInfoErrorRunnable(Audio374624 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
