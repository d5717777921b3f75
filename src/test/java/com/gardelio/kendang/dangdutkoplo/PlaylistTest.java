/*
 * Unit tests of Playlist and AudioItem with no screen involved: cursor movement under shuffle and
 * sequential modes, which track arrays count as expandable, and how each track type answers
 * caching, sharing, sameness and parceling. The playlist helper builds n asset items named
 * "t0.wav", "t1.wav" and so on.
 */
package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.gardelio.kendang.dangdutkoplo.AudioItem.TrackType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules the screens and the service rest on: where the cursor goes in each mode, which track
 * arrays need the playlist manager, and what each kind of track allows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void shuffleVisitsEachTrackOnceFromTheCurrentOneAndManualStepsWrap() {
        // Five tracks with the cursor on 2 before shuffling, so the shuffled order starts from
        // track 2.
        Playlist playlist = playlist(5);
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // The start plus four TRACK_ENDED steps give five distinct indexes and never -1.
        for (int i = 0; i < 4; i++) {
            playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(5, played.size());
        assertFalse(played.contains(-1));
        int last = playlist.getCurrentIndex();
        // previous then a manual next returns to the last track; one more manual next wraps to 2,
        // the first of the shuffled order.
        playlist.previous();
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(0);
        // Sequentially, previous from 0 wraps to 4, TRACK_ENDED past the end gives -1, and a
        // manual next from -1 goes to 0.
        playlist.previous();
        assertEquals(4, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void onlyTrackArraysWithAListEntryGoThroughTheManager() {
        Context context = RuntimeEnvironment.getApplication();
        // Two screens' arrays are expandable and two are not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio159599_track_types, R.array.Audio159599_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio159602_track_types, R.array.Audio159602_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio159603_track_types, R.array.Audio159603_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio374624_track_types, R.array.Audio374624_track_files));
    }

    @Test
    public void theKindOfATrackDecidesCachingSharingAndSameness() {
        // The web address and the local path are both URL tracks, but only the http one is
        // downloadable and has a shareable URL.
        AudioItem web = new AudioItem("http://localhost:8000/a.wav", TrackType.URL, "a", null);
        AudioItem file = new AudioItem("/sdcard/a.wav", TrackType.URL, "a", null);
        AudioItem stream = new AudioItem("http://localhost:8000/stream", TrackType.STREAM, "s", null);
        AudioItem asset = new AudioItem("a.wav", TrackType.ASSET, "a", null);
        assertTrue(web.isDownloadable() && web.hasShareableUrl());
        assertFalse(file.isDownloadable() || file.hasShareableUrl());
        assertFalse(stream.isDownloadable());
        assertTrue(stream.hasShareableUrl() && stream.trackType.isLiveStream());
        assertFalse(asset.isDownloadable() || asset.hasShareableUrl());
        // The same URI with another track type is not the same track, nothing is the same as the
        // empty item, and two nulls count as the same.
        assertFalse(asset.isSameAs(new AudioItem("a.wav", TrackType.URL, "a", null)));
        assertFalse(asset.isSameAs(AudioItem.empty()));
        assertTrue(AudioItem.isSameTrack(null, null));

        // Artist is set before the parcel round trip so the copy shows it survives.
        web.artist = "artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(web, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameAs(web));
        assertEquals("artist", copy.artist);
    }

    private static Playlist playlist(int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("t" + i + ".wav", TrackType.ASSET, "t" + i, null));
        }
        return new Playlist(items);
    }
}
