/*
 * Abstract base run once per subclass screen. The constructor fixes the activity class, the class
 * of its playlist manager service, and the resource ids of its title and of its title and
 * description arrays. setUp builds a ScreenDriver for the screen, registers shadow media info for
 * the download (125 s) and the stream (1 hour), and idles. Tests act through the driver, clicking
 * rows and buttons, choosing menu items, opening the context menu and info dialog, and recreating
 * the activity. They then check the bound service's state together with the views. checkShare is
 * the one hook each subclass supplies.
 */
package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of a playlist screen that builds its list at once from its arrays, with AudioService bound
 * and started as the system would. Each subclass names its screen and checks what the screen does apart.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BuiltListScreenTest<A extends AndromoActivity> {
    /**
     * Package-visible so subclasses can refer to the download track's URL.
     */
    static final String DOWNLOAD = "http://localhost:8000/kendang_3.wav";
    /**
     * The live stream's URL; trackInfoShowsTheStatusOfALiveStream starts a StreamServer on port
     * 8000 to answer it.
     */
    private static final String STREAM = "http://localhost:8000/stream";
    private final Class<A> screen;
    private final Class<? extends Service> managerClass;
    private final int title;
    private final int titles;
    private final int descriptions;
    /**
     * Assigned fresh in setUp for each test; package-visible so subclasses use it in checkShare.
     */
    ScreenDriver<A> d;

    BuiltListScreenTest(Class<A> screen, Class<? extends Service> managerClass, int title, int titles, int descriptions) {
        this.screen = screen;
        this.managerClass = managerClass;
        this.title = title;
        this.titles = titles;
        this.descriptions = descriptions;
    }

    /** Checks the share of the options menu while the download plays. */
    abstract void checkShare();

    @Before
    public void setUp() {
        d = new ScreenDriver<>(screen, managerClass);
        // 125000 ms gives the "2:05" total time and the seek bar maximum of 125 checked below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DOWNLOAD), new ShadowMediaPlayer.MediaInfo(125000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        d.idle();
    }

    /**
     * A string array resource as a list, to compare with the row texts.
     */
    private List<String> array(int id) {
        return Arrays.asList(d.activity.getResources().getStringArray(id));
    }

    @Test
    public void opensWithItsTitleAndTheTracksOfItsArrays() {
        assertEquals(d.activity.getString(title), d.activity.getTitle().toString());
        assertEquals(d.activity.getTitle(), d.toolbar().getTitle());
        assertEquals(array(titles), d.rowTexts(R.id.row_title));
        assertEquals(array(descriptions), d.rowTexts(R.id.row_description));
        // Built at once: the playlist manager was not asked, and there is no refresh action.
        for (Intent intent : d.started) {
            // No started intent targets a class whose name ends in PlaylistManager.
            assertFalse(intent.getComponent().getClassName().endsWith("PlaylistManager"));
        }
        assertNull(d.preparedMenu().findItem(R.id.refresh));
        assertEquals(d.activity.getString(R.string.no_track), d.text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        d.row(1).performClick();
        d.idle();
        assertEquals(AudioService.PlayerState.Playing, d.service.getState());
        assertEquals("Kendang Koplo download", d.service.getCurrentItem().title);
        assertEquals("Kendang Koplo download", d.text(R.id.track_title));
        // 125 s shown as minutes:seconds.
        assertEquals("2:05", d.text(R.id.time_total));
        assertEquals(View.GONE, d.activity.findViewById(R.id.play).getVisibility());
        assertTrue(d.shows(R.id.pause));

        // Three seconds of looper time so the playback position moves past 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar seekBar = (SeekBar) d.activity.findViewById(R.id.seekbar);
        assertEquals(125, seekBar.getMax());
        assertTrue(d.service.getCurrentPosition() > 0);
        // The current-time text follows the seek bar's progress through TimeFormat.
        assertEquals(TimeFormat.format(seekBar.getProgress()), d.text(R.id.time_current));

        // Dragging the seek bar seeks.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60, true);
        d.idle();
        // The listener was given progress 60 with fromUser true, as a drag would give it, and the
        // service is now at second 60.
        assertEquals(60, d.service.getCurrentPosition());
        assertEquals("1:00", d.text(R.id.time_current));

        d.click(R.id.pause);
        d.idle();
        assertEquals(AudioService.PlayerState.Paused, d.service.getState());
        assertTrue(d.shows(R.id.play));
        d.click(R.id.play);
        d.idle();
        assertEquals(AudioService.PlayerState.Playing, d.service.getState());

        // Next from row 1 goes to row 2, the stream.
        d.click(R.id.next);
        d.idle();
        assertEquals("Koplo radio", d.service.getCurrentItem().title);
        assertEquals("Koplo radio", d.text(R.id.track_title));
        d.click(R.id.prev);
        d.idle();
        assertEquals("Kendang Koplo download", d.service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
        ImageButton repeat = (ImageButton) d.activity.findViewById(R.id.indicator_repeat);
        // Starting from the default modes, one tap turns shuffle on and one tap on repeat selects
        // repeating one track.
        d.click(R.id.indicator_shuffle);
        assertEquals(d.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, d.service.getShuffleMode());
        d.click(R.id.indicator_repeat);
        assertEquals(d.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, d.service.getRepeatMode());
        // The repeat button's drawable follows the mode.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(d.preparedMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(d.preparedMenu().findItem(R.id.repeat_mode_single).isChecked());

        d.select(R.id.shuffle_mode_off);
        d.select(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, d.service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, d.service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(d.preparedMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(d.preparedMenu().findItem(R.id.repeat_mode_all).isChecked());
        // The modes are stored, so the next screen opens with them.
        assertEquals("ALL_TRACKS", d.playerPref("REPEAT_MODE"));
        // From ALL_TRACKS, tapping the repeat button turns repeat off.
        d.click(R.id.indicator_repeat);
        assertEquals(d.activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, d.service.getRepeatMode());
    }

    @Test
    public void optionsMenuStopsGoesToTheCurrentTrackAndSharesWhereTheScreenAllows() {
        d.row(1).performClick();
        d.idle();
        // Row 1, the download, is playing while the subclass checks sharing.
        checkShare();

        d.select(R.id.goto_current_track);
        assertEquals(d.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        d.select(R.id.stop);
        d.idle();
        assertEquals(AudioService.PlayerState.Stopped, d.service.getState());
        // The screen blanks the title of a stopped track.
        assertEquals("", d.text(R.id.track_title));
        // The play button is back after the stop.
        assertTrue(d.shows(R.id.play));
    }

    @Test
    public void trackInfoShowsTheStatusOfALiveStream() throws Exception {
        // Serves the asset on port 8000; the last argument shows up below as the maximum-listener
        // count in the status text.
        StreamServer server = new StreamServer(new File("src/main/assets/kendang_3.wav"), 8000, 5);
        server.start();
        // try/finally frees the port even when an assertion fails.
        try {
            d.contextMenu(2, 0);
            // The context menu's first item shows a ProgressDialog before the info dialog.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            Dialog info = d.infoDialog();
            // The title text joins the track title, a blank line and the stream's own title, each
            // break being System.lineSeparator().
            assertEquals("Koplo radio" + System.lineSeparator() + System.lineSeparator() + "kendang_3",
                    ScreenDriver.text(info, R.id.title_text));
            String status = ScreenDriver.text(info, R.id.shoutcast_text);
            assertTrue(status, status.startsWith(d.activity.getString(R.string.metadata_status_online)));
            assertTrue(status, status.contains(d.activity.getString(R.string.metadata_max_listeners, 5)));
            assertEquals("Live dangdut koplo", ScreenDriver.text(info, R.id.description_text));
            // No artist line is shown for the stream.
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void recreatingKeepsTheListTheInfoDialogAndThePlayback() throws Exception {
        d.row(1).performClick();
        d.idle();
        // Opens the info dialog for the playing row 1 before the recreation.
        d.contextMenu(1, 0);
        assertEquals("Kendang Koplo download", ScreenDriver.text(d.infoDialog(), R.id.title_text));

        d.recreate();
        d.idle();
        // The platform shows the managed dialog again after a recreation; Robolectric's
        // ShadowActivity keeps its own dialogs and does not, so the test does the platform's part.
        d.activity.showDialog(2);
        // The rows are rebuilt from the same arrays after the recreation.
        assertEquals(array(titles), d.rowTexts(R.id.row_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Kendang Koplo download", ScreenDriver.text(info, R.id.title_text));
        assertEquals("A kendang pattern from the web", ScreenDriver.text(info, R.id.description_text));
        // The playback controls still show the track that plays on in the service.
        assertEquals("Kendang Koplo download", d.text(R.id.track_title));
        assertEquals("2:05", d.text(R.id.time_total));
        assertTrue(d.shows(R.id.pause));
    }
}
