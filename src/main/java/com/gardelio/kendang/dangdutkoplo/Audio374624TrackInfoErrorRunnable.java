package com.gardelio.kendang.dangdutkoplo;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a toast only.
 */
final class Audio374624TrackInfoErrorRunnable implements Runnable {
    final Audio374624 activity;

    Audio374624TrackInfoErrorRunnable(Audio374624 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
