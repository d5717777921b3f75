package com.gardelio.kendang.dangdutkoplo;

class Audio159602TrackInfoReadyCallback implements TrackInfoCallback {
    final /* synthetic */ Audio159602 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio159602TrackInfoReadyCallback(Audio159602 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override // com.gardelio.kendang.dangdutkoplo.TrackInfoCallback
    public void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // Reset comes first so no field from an earlier track survives. A null trackInfo leaves
        // artist, album and year empty, never null.
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        // Title and description always come from the item, never from trackInfo.
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
