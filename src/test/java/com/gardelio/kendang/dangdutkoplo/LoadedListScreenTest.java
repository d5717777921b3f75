/*
 * Drives one playlist screen through a ScreenDriver, which launches it, binds it to a single
 * AudioService and hands every started-service intent either to that service or to one instance of
 * the screen's playlist manager. Each test first opens the list by pumping those intents until the
 * adapter holds five rows. It then works the playback controls, menus, info dialog or recreation
 * and checks the screen, the service and the stored preferences agree. A subclass supplies the
 * screen and manager classes, the title resource, the expected row titles and checkTags. setUp
 * builds a fresh driver for every test.
 */
package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of a playlist screen whose playlist manager loads the list and expands its M3U entry,
 * started from its launcher entry. Each subclass names its screen and checks what the screen does apart.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LoadedListScreenTest<A extends AndromoActivity> {
    /**
     * URL of the track in row 3: the share text ends with it, and the tag lookup finds metadata
     * registered under it; port 8000 is also the port the StreamServer below listens on.
     */
    private static final String DOWNLOAD = "http://localhost:8000/kendang_3.wav";
    private final Class<A> screen;
    private final Class<? extends Service> managerClass;
    private final int title;
    /**
     * Expected titles in list order; positions passed to playRow and skip index into this list.
     */
    private final List<String> rows;
    private final String playlistFile;
    private ScreenDriver<A> d;

    /** rows: the titles that the screen lists, once its M3U entry is replaced by the two tracks it lists. */
    LoadedListScreenTest(Class<A> screen, Class<? extends Service> managerClass, int title, String... rows) {
        this.screen = screen;
        this.managerClass = managerClass;
        this.title = title;
        this.rows = Arrays.asList(rows);
        // File the manager saves the expanded list to, e.g. screen Audio159599 gives
        // "Audio159599_playlist.json"; tests poll getFileStreamPath for it to learn that a save
        // has finished.
        playlistFile = screen.getSimpleName() + "_playlist.json";
    }

    /** Checks the artist row of the info dialog of the download, which is tagged with artist "Rhoma". */
    abstract void checkTags(Dialog info);

    @Before
    public void setUp() {
        d = new ScreenDriver<>(screen, managerClass);
    }

    private void openList() throws InterruptedException {
        // pump delivers intents, idles the main looper and sleeps 20 ms per round, failing after
        // 250 rounds (about 5 s) if the adapter never reaches five rows.
        d.pump(() -> d.rows() == 5);
    }

    private boolean refreshing() {
        // The expanded action view of the refresh item is what the test takes as the screen's
        // loading indicator.
        return MenuItemCompat.isActionViewExpanded(d.menu().findItem(R.id.refresh));
    }

    @Test
    public void opensWithItsTitleAndTheListItsManagerLoadsAndExpands() throws Exception {
        // With a done check that never holds, pump returns only once the EXPAND intent is next in
        // the queue, so the indicator is checked while expansion is still pending; if no EXPAND is
        // ever queued, the final assert fails.
        d.pump("com.gardelio.kendang.dangdutkoplo." + screen.getSimpleName() + ".PlaylistManager.action.EXPAND", () -> false);
        assertTrue(refreshing());

        openList();
        assertEquals(d.activity.getString(title), d.activity.getSupportActionBar().getTitle());
        assertFalse(refreshing());
        assertEquals(rows, d.rowTexts(R.id.row_title));
        // The rows appear before the manager's save ends, so the file is polled rather than
        // checked once.
        d.pump(() -> d.app.getFileStreamPath(playlistFile).exists());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() throws Exception {
        openList();
        d.playRow(0, rows.get(0));
        // ScreenDriver gives every data source 30000 ms of media, hence "0:30" here and a seek bar
        // maximum of 30.
        assertEquals("0:30", d.text(R.id.time_total));
        assertTrue(d.shows(R.id.pause));
        assertFalse(d.shows(R.id.play));

        SeekBar seekBar = (SeekBar) d.activity.findViewById(R.id.seekbar);
        assertEquals(30, seekBar.getMax());
        // Calls the listener with fromUser true, as a drag to 7 would, and then waits until the
        // service reports position 7.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7, true);
        d.pump(() -> d.service.getCurrentPosition() == 7);
        assertEquals("0:07", d.text(R.id.time_current));

        d.click(R.id.pause);
        d.pump(() -> d.service.isPaused() && d.shows(R.id.play));
        // From paused on row 0, next goes to rows 1 and 2 and prev back to 1 and 0; skip waits
        // each time for playback to resume with that row's title.
        skip(R.id.next, 1);
        skip(R.id.next, 2);
        skip(R.id.prev, 1);
        skip(R.id.prev, 0);
    }

    private void skip(int button, int row) throws InterruptedException {
        d.click(button);
        d.pump(() -> d.service.isPlaying() && rows.get(row).equals(d.text(R.id.track_title)));
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheOptionsSubmenus() throws Exception {
        openList();
        d.playRow(0, rows.get(0));

        // Each indicator tap is checked three ways: the toast, the value stored under the player's
        // preferences, and the service's own mode.
        d.click(R.id.indicator_shuffle);
        assertEquals(d.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", d.playerPref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, d.service.getShuffleMode());
        // Two taps on the repeat indicator step ONE_TRACK then ALL_TRACKS.
        d.click(R.id.indicator_repeat);
        assertEquals(d.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, d.service.getRepeatMode());
        d.click(R.id.indicator_repeat);
        assertEquals(d.activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, d.service.getRepeatMode());

        // select goes through performIdentifierAction, so items inside the shuffle and repeat
        // submenus can be picked directly.
        d.select(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", d.playerPref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, d.service.getShuffleMode());
        selectRepeat(R.id.repeat_mode_single, "ONE_TRACK", Playlist.RepeatMode.ONE_TRACK);
        selectRepeat(R.id.repeat_mode_all, "ALL_TRACKS", Playlist.RepeatMode.ALL_TRACKS);
    }

    private void selectRepeat(int item, String stored, Playlist.RepeatMode mode) throws InterruptedException {
        d.select(item);
        assertEquals(stored, d.playerPref("REPEAT_MODE"));
        assertEquals(mode, d.service.getRepeatMode());
        // Invalidating makes the screen prepare its menu again, and the pump waits until that pass
        // has checked the chosen item.
        d.activity.invalidateOptionsMenu();
        d.pump(() -> d.menu().findItem(item).isChecked());
    }

    @Test
    public void optionsMenuSharesStopsGoesToTheCurrentTrackAndRefreshes() throws Exception {
        openList();
        d.playRow(0, rows.get(0));
        assertEquals(d.activity.getString(R.string.listening_to, rows.get(0)), share());
        // A track with a web address shares it after the title.
        d.playRow(3, "Kendang Koplo download");
        assertEquals(d.activity.getString(R.string.listening_to, "Kendang Koplo download") + " " + DOWNLOAD, share());

        d.select(R.id.goto_current_track);
        assertEquals(d.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        d.select(R.id.stop);
        d.pump(() -> d.service.isStopped() && d.shows(R.id.play));

        // Waits for the first save and deletes the file, so that its return proves the refresh
        // saved again.
        d.pump(() -> d.app.getFileStreamPath(playlistFile).exists());
        assertTrue(d.app.getFileStreamPath(playlistFile).delete());
        d.select(R.id.refresh);
        assertTrue(refreshing());
        d.pump(() -> !refreshing() && d.app.getFileStreamPath(playlistFile).exists());
        // The refresh rebuilds the same five rows.
        assertEquals(5, d.rows());
    }

    @Test
    public void aRefreshThatEndsWhileTheScreenIsAwayHandsTheServiceTheExpandedList() throws Exception {
        openList();
        d.playRow(3, "Kendang Koplo download");
        File saved = d.app.getFileStreamPath(playlistFile);
        // The file must exist first so that its deletion leaves only the refresh's save to
        // recreate it.
        d.pump(() -> saved.exists());
        assertTrue(saved.delete());
        d.select(R.id.refresh);
        // The manager expands and saves; the screen stops before the main looper runs what it posted.
        d.deliverNext();
        // The manager's worker runs on its own thread, so this polls the file for up to 250 × 20
        // ms.
        for (int i = 0; i < 250 && !saved.exists(); i++) {
            Thread.sleep(20);
        }
        // Pausing and stopping before idling makes the posted result arrive while the screen is no
        // longer in front.
        d.controller.pause().stop();
        d.idle();
        // Five items with index 3 show the service received the expanded list and kept the current
        // track.
        assertEquals(5, d.service.getPlaylist().size());
        assertEquals(3, d.service.getPlaylist().getCurrentIndex());

        // 31 s of looper time outlasts the 30 s media, so the track in row 3 ends and the service
        // moves on to row 4, the stream titled "Koplo radio".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(d.service.isPlaying());
        assertEquals("Koplo radio", d.service.getCurrentItem().title);
    }

    private String share() {
        // Picking share starts an activity; the test reads that intent back from the application
        // shadow and returns its text.
        d.select(R.id.share);
        Intent share = shadowOf(d.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void trackInfoShowsTheScreensTagsTheStreamStatusAndTheDescription() throws Exception {
        // Registered before the list opens so the tag lookup for row 3 returns artist "Rhoma",
        // which checkTags then verifies.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(DOWNLOAD),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");
        openList();

        // Index 0 of the context menu opens track info; a ProgressDialog shows first, and
        // infoDialog pumps until the real dialog is up.
        d.contextMenu(3, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AlertDialog info = d.infoDialog();
        assertEquals("Kendang Koplo download", ScreenDriver.text(info, R.id.title_text));
        checkTags(info);
        assertEquals("A kendang pattern from the web", ScreenDriver.text(info, R.id.description_text));
        // The stream status line is hidden for a track that is not a stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric's showDialog runs onPrepareDialog only for a new dialog, Android on every show.
        d.activity.removeDialog(2);

        // Serves an asset file on port 8000 so that row 4's stream address answers; the finally
        // block stops it so the port is free for later tests.
        StreamServer server = new StreamServer(new File("src/main/assets/kendang_1.wav"), 8000, 32);
        server.start();
        try {
            d.contextMenu(4, 0);
            info = d.infoDialog();
            // The stream's own title follows the track title.
            assertTrue(ScreenDriver.text(info, R.id.title_text).startsWith("Koplo radio"));
            assertTrue(ScreenDriver.text(info, R.id.shoutcast_text).startsWith(d.activity.getString(R.string.metadata_status_online)));
            // For the stream the artist line is hidden instead.
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            assertEquals("Live dangdut koplo", ScreenDriver.text(info, R.id.description_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void recreatingWhileTrackInfoIsFetchedShowsItWhenTheListIsBack() throws Exception {
        openList();
        // Rows are found by title because their positions differ from one screen to another.
        d.contextMenu(rows.indexOf("Kendang Koplo 1"), 0);
        // Recreated before the tag lookup answers, the screen waits for its manager's list again.
        d.recreate();
        // Until the manager's list comes back the new adapter reports zero rows.
        assertEquals(0, d.rows());
        // Android restores, and so prepares, the progress dialog now; Robolectric's recreate does not.
        d.activity.showDialog(3);
        openList();
        assertEquals("Kendang Koplo 1", ScreenDriver.text(d.infoDialog(), R.id.title_text));
    }

    @Test
    public void recreatingKeepsTheListTheInfoDialogAndThePlayback() throws Exception {
        openList();
        // Playing and opening info on the same row lets one recreate check that both survive.
        int row = rows.indexOf("Kendang Koplo 1");
        d.playRow(row, "Kendang Koplo 1");
        d.contextMenu(row, 0);
        assertEquals("Kendang Koplo 1", ScreenDriver.text(d.infoDialog(), R.id.title_text));

        d.recreate();
        openList();
        // Controls show pause again once the recreated screen is bound and has the list.
        d.pump(() -> d.shows(R.id.pause));
        assertEquals("Kendang Koplo 1", d.text(R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Kendang Koplo 1", ScreenDriver.text(info, R.id.title_text));
        assertEquals("A kendang pattern from the app", ScreenDriver.text(info, R.id.description_text));
    }
}
