/*
 * Registers tags with ShadowMediaMetadataRetriever for a data source, runs AssetInfoTask or
 * RemoteInfoTask with a callback that collects the TrackInfo it is given, and compares artist,
 * album and year. result waits for the background work and idles the main looper so the posted
 * callback runs. It also requires exactly one delivery and removes it, so the list is empty again
 * for the next task.
 */
package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The tag lookups of asset and file/URL tracks. Robolectric's MediaMetadataRetriever answers with
 * the tags registered here for a data source.
 */
@RunWith(RobolectricTestRunner.class)
public class TagInfoTaskTest {
    private final List<TrackInfo> results = new ArrayList<>();
    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    };

    private static void tag(DataSource source, String artist, String album, String year) {
        // The three keys that fields reads back, registered for one data source.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private TrackInfo result(AsyncTask<?, ?, ?> task) throws Exception {
        // A task that does not finish within 10 s fails the test.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.remove(0);
    }

    private static List<String> fields(TrackInfo info) {
        return Arrays.asList(info.artist, info.album, info.year);
    }

    @Test
    public void readsTheTagsOfAnAssetTrack() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("kendang_1.wav");
        // The data source is keyed by the descriptor, offset and length of the asset, so the tags
        // are found only when the task reads that same range.
        tag(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                "Rhoma", "Koplo", "1999");
        assertEquals(Arrays.asList("Rhoma", "Koplo", "1999"),
                fields(result(new AssetInfoTask(callback).execute(fd))));
    }

    @Test
    public void readsTheTagsOfAUrlOrFileTrack() throws Exception {
        // Keyed by the exact url string that is handed to the task.
        tag(DataSource.toDataSource("http://127.0.0.1:8000/songs/one.ogg"), "Rhoma", "Koplo", "1999");
        assertEquals(Arrays.asList("Rhoma", "Koplo", "1999"),
                fields(result(new RemoteInfoTask(callback).execute("http://127.0.0.1:8000/songs/one.ogg"))));

        // A file: uri is read from its path; missing tags become "".
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/two.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // Only the year is registered, so artist and album come back as "".
        assertEquals(Arrays.asList("", "", "2001"),
                fields(result(new RemoteInfoTask(callback).execute("file:///sdcard/Music/two.ogg"))));

        // Nothing is registered for this path, so the callback still runs once, but with null.
        assertNull(result(new RemoteInfoTask(callback).execute("/sdcard/Music/untagged.ogg")));
    }
}
