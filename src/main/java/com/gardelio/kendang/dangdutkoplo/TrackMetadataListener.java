package com.gardelio.kendang.dangdutkoplo;

import com.gardelio.kendang.dangdutkoplo.ExternalTrackLoader.PlaylistResultListener;

final class TrackMetadataListener implements PlaylistResultListener {
  final Audio159603 audio;
  final AudioItem item;

  TrackMetadataListener(Audio159603 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata trackMetadata) {
    this.audio.showTrackInfo(item, trackMetadata);
  }

  @Override
  public final void onFailed(String html, int errorCode) {
    // Only error codes -3 and -1 keep the returned html. All other codes are ignored.
    switch (errorCode) {
      case -3:
        audio.lastBadHtml = html;
        break;
      case -1:
        audio.lastBadHtml = html;
        break;
    }
  }
}
