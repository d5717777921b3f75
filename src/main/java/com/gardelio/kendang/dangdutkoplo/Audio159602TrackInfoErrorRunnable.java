package com.gardelio.kendang.dangdutkoplo;

import android.widget.Toast;

class Audio159602TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio159602 this$0;

    Audio159602TrackInfoErrorRunnable(Audio159602 this$0) {
        this.this$0 = this$0;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
