/*
 * Fills the activity's track info fields when a TrackInfo arrives, then shows dialog 2. Dialog 3
 * and the loading indicator are dismissed first. Title and description come from the audio item,
 * artist, album and year come from the info, and shoutcast is always cleared.
 * prepareTrackInfoDialog runs after the fields are set and before showDialog.
 */
package com.gardelio.kendang.dangdutkoplo;

final class Audio374624TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio374624 activity;
    final AudioItem item;

    Audio374624TrackInfoReadyCallback(Audio374624 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.dismissTrackInfoLoading();
        this.activity.trackInfoTitle = this.item.title;
        // A null info clears artist, album and year, which gives the same dialog as the fallback
        // runnable.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.prepareTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
