package com.gardelio.kendang.dangdutkoplo;

final class Audio159603TrackInfoFallbackRunnable implements Runnable {
  final Audio159603 audio;
  final AudioItem item;

  Audio159603TrackInfoFallbackRunnable(Audio159603 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // show the track info dialog with only the item's own title and description
    audio.removeDialog(3);
    // Every info field is overwritten, so nothing from an earlier track carries over.
    audio.clearTrackInfoNotification();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.clearLastBadHtml();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
