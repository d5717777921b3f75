/*
 * Receives a StreamInfoTask result for one item. A successful load is forwarded, together with
 * that item, to showTrackInfo on the held Audio159603, and errors at most store the returned html
 * in its lastBadHtml.
 */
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
    // Only these two error codes keep the returned html. All other codes are ignored.
    switch (errorCode) {
      case StreamInfoTask.ERROR_NO_STATUS_PAGE:
        audio.lastBadHtml = html;
        break;
      case StreamInfoTask.ERROR_CONNECTION:
        audio.lastBadHtml = html;
        break;
    }
  }
}
