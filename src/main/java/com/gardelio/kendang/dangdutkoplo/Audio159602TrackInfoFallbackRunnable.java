/*
 * Shows Audio159602's track info dialog 2 with only the item's own title and description, after
 * removing dialog 3; artist, album, year and shoutcast are set to empty strings.
 */
package com.gardelio.kendang.dangdutkoplo;

class Audio159602TrackInfoFallbackRunnable implements Runnable {
    final Audio159602 activity;
    final AudioItem item;

    Audio159602TrackInfoFallbackRunnable(Audio159602 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // All six info fields are assigned before refreshTrackInfoText and showDialog(2) run.
        this.activity.refreshTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
