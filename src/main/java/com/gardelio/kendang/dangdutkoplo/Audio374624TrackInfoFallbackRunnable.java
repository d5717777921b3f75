/*
 * Shows a minimal track info dialog built from the audio item alone. Dialog 3 and the loading
 * indicator are dismissed. Title and description come from the item, and artist, album, year and
 * shoutcast are cleared to empty strings. prepareTrackInfoDialog then runs on those fields before
 * dialog 2 is shown.
 */
package com.gardelio.kendang.dangdutkoplo;

final class Audio374624TrackInfoFallbackRunnable implements Runnable {
    final Audio374624 activity;
    final AudioItem item;

    Audio374624TrackInfoFallbackRunnable(Audio374624 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.dismissTrackInfoLoading();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.prepareTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
