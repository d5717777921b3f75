package com.gardelio.kendang.dangdutkoplo;

import com.gardelio.kendang.dangdutkoplo.StreamInfoTask.LoadCallback;

final class TrackMetadataListener implements LoadCallback {
  final Audio159603 audio;
  final AudioItem item;

  TrackMetadataListener(Audio159603 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult trackMetadata) {
    this.audio.showTrackInfo(item, trackMetadata);
  }

  @Override
  public final void onError(String html, int errorCode) {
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
