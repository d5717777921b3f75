/*
 * Fills the activity's track-info fields for one AudioItem and opens the track-info dialog. It
 * drops dialog 3, resets the fields, takes title and description from the item and artist, album
 * and year from the TrackInfo, using empty strings when it is null, clears the Shoutcast field,
 * refreshes the text, marks the info as showing and then shows dialog 2.
 */
package com.gardelio.kendang.dangdutkoplo;

class Audio159602TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio159602 activity;
    final AudioItem item;

    Audio159602TrackInfoReadyCallback(Audio159602 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
