/*
 * Handles a failed track info lookup on Audio159599: removes dialog 3, then reports the failure
 * with a long toast and does not show dialog 2.
 */
package com.gardelio.kendang.dangdutkoplo;

import android.widget.Toast;

class Audio159599TrackInfoErrorRunnable implements Runnable {
    final Audio159599 activity;

    Audio159599TrackInfoErrorRunnable(Audio159599 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
