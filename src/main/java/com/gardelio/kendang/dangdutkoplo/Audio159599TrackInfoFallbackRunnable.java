package com.gardelio.kendang.dangdutkoplo;

class Audio159599TrackInfoFallbackRunnable implements Runnable {
    final /* synthetic */ Audio159599 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio159599TrackInfoFallbackRunnable(Audio159599 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
