package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the Audio159602 screen, started from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio159602Test {
    private static final String PLAYLIST_FILE = "Audio159602_playlist.json";
    private ScreenDriver<Audio159602> d;

    @Before
    public void setUp() {
        d = new ScreenDriver<>(Audio159602.class, Audio159602_PlaylistManager.class);
    }

    private void openList() throws InterruptedException {
        d.pump(() -> d.rows() == 5);
    }

    private boolean refreshing() {
        return MenuItemCompat.isActionViewExpanded(d.menu().findItem(R.id.refresh));
    }

    @Test
    public void opensWithItsTitleAndTheListItsManagerLoadsAndExpands() throws Exception {
        d.pump("com.gardelio.kendang.dangdutkoplo.Audio159602.PlaylistManager.action.EXPAND", () -> false);
        assertTrue(refreshing());

        openList();
        assertEquals(d.activity.getString(R.string.Audio159602_activity_title), d.activity.getSupportActionBar().getTitle());
        assertFalse(refreshing());
        // The M3U entry that leads the arrays is replaced by the two tracks it lists.
        assertEquals("Kendang Koplo 2", d.rowTitle(0));
        assertEquals("Kendang Koplo 3", d.rowTitle(1));
        assertEquals("Kendang Koplo 1", d.rowTitle(2));
        d.pump(() -> d.app.getFileStreamPath(PLAYLIST_FILE).exists());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() throws Exception {
        openList();
        d.playRow(2, "Kendang Koplo 1");
        assertEquals("0:30", d.text(R.id.time_total));
        assertTrue(d.shows(R.id.pause));
        assertFalse(d.shows(R.id.play));

        SeekBar seekBar = (SeekBar) d.activity.findViewById(R.id.seekbar);
        assertEquals(30, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7, true);
        d.pump(() -> d.service.getCurrentPosition() == 7);
        assertEquals("0:07", d.text(R.id.time_current));

        d.click(R.id.pause);
        d.pump(() -> d.service.isPaused() && d.shows(R.id.play));
        d.click(R.id.prev);
        d.pump(() -> d.service.isPlaying() && "Kendang Koplo 3".equals(d.text(R.id.track_title)));
        d.click(R.id.next);
        d.pump(() -> d.service.isPlaying() && "Kendang Koplo 1".equals(d.text(R.id.track_title)));
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheOptionsSubmenus() throws Exception {
        openList();
        d.playRow(0, "Kendang Koplo 2");

        d.click(R.id.indicator_shuffle);
        assertEquals(d.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", d.playerPref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, d.service.getShuffleMode());
        d.click(R.id.indicator_repeat);
        d.click(R.id.indicator_repeat);
        assertEquals(d.activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, d.service.getRepeatMode());

        d.select(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", d.playerPref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, d.service.getShuffleMode());
        d.select(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", d.playerPref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, d.service.getRepeatMode());
        d.activity.invalidateOptionsMenu();
        d.pump(() -> d.menu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void optionsMenuSharesStopsGoesToTheCurrentTrackAndRefreshes() throws Exception {
        openList();
        d.playRow(3, "Kendang Koplo download");

        // A track with a web address shares it after the title.
        d.select(R.id.share);
        Intent share = shadowOf(d.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(d.activity.getString(R.string.listening_to, "Kendang Koplo download") + " http://localhost:8000/kendang_3.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));

        d.select(R.id.goto_current_track);
        assertEquals(d.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        d.select(R.id.stop);
        d.pump(() -> d.service.isStopped() && d.shows(R.id.play));

        d.pump(() -> d.app.getFileStreamPath(PLAYLIST_FILE).exists());
        assertTrue(d.app.getFileStreamPath(PLAYLIST_FILE).delete());
        d.select(R.id.refresh);
        assertTrue(refreshing());
        d.pump(() -> !refreshing() && d.app.getFileStreamPath(PLAYLIST_FILE).exists());
        assertEquals(5, d.rows());
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheDescriptionButNoTags() throws Exception {
        // This screen blanks the tags of every track, also of one that has them.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8000/kendang_3.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");
        openList();

        d.contextMenu(3, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AlertDialog info = d.infoDialog();
        assertEquals("Kendang Koplo download", ScreenDriver.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A kendang pattern from the web", ScreenDriver.text(info, R.id.description_text));
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric's showDialog runs onPrepareDialog only for a new dialog, Android on every show.
        d.activity.removeDialog(2);

        StreamServer server = new StreamServer(new File("src/main/assets/kendang_1.wav"), 8000, 32);
        server.start();
        try {
            d.contextMenu(4, 0);
            info = d.infoDialog();
            assertTrue(ScreenDriver.text(info, R.id.title_text).startsWith("Koplo radio"));
            assertTrue(ScreenDriver.text(info, R.id.shoutcast_text).startsWith(d.activity.getString(R.string.metadata_status_online)));
            assertEquals("Live dangdut koplo", ScreenDriver.text(info, R.id.description_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void recreatingKeepsTheListTheInfoDialogAndThePlayback() throws Exception {
        openList();
        d.playRow(2, "Kendang Koplo 1");
        d.contextMenu(2, 0);
        assertEquals("Kendang Koplo 1", ScreenDriver.text(d.infoDialog(), R.id.title_text));

        d.recreate();
        openList();
        d.pump(() -> d.shows(R.id.pause));
        assertEquals("Kendang Koplo 1", d.text(R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Kendang Koplo 1", ScreenDriver.text(info, R.id.title_text));
        assertEquals("A kendang pattern from the app", ScreenDriver.text(info, R.id.description_text));
    }
}
