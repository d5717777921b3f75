/*
 * Fills the track-info fields of the given Audio159603 from the item's title and description and
 * from the TrackInfo result, then removes dialog 3, shows dialog 2 and marks the track info as
 * showing.
 */
package com.gardelio.kendang.dangdutkoplo;

final class TrackInfoDialogCallback implements TrackInfoCallback {
  final Audio159603 audio;
  final AudioItem item;

  TrackInfoDialogCallback(Audio159603 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.clearTrackInfoNotification();
    audio.trackInfoTitle = item.title;
    // A null result sets artist, album and year to empty strings rather than null.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.clearLastBadHtml();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
