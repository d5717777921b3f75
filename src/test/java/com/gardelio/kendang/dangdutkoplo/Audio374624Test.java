package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the Audio374624 screen, with AudioService bound and started as the system would. */
@RunWith(RobolectricTestRunner.class)
public class Audio374624Test {
    private static final String DOWNLOAD = "http://localhost:8000/kendang_3.wav";
    private static final String STREAM = "http://localhost:8000/stream";

    private Application app;
    private AudioService service;
    private final List<Intent> started = new ArrayList<>();
    private ActivityController<Audio374624> controller;
    private Audio374624 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DOWNLOAD), new ShadowMediaPlayer.MediaInfo(125000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        controller = Robolectric.buildActivity(Audio374624.class).setup();
        screen = controller.get();
        idle();
    }

    /** Runs the main looper and hands the intents started for AudioService to it. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 0);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> rows(int textId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            rows.add(((TextView) list().getChildAt(i).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar toolbar = toolbar(((ViewGroup) view).getChildAt(i));
            if (toolbar != null) {
                return toolbar;
            }
        }
        return null;
    }

    private Menu menu() {
        screen.invalidateOptionsMenu();
        idle();
        return toolbar(screen.getWindow().getDecorView()).getMenu();
    }

    private void select(int id) {
        menu().performIdentifierAction(id, 0);
        idle();
    }

    /** Long-presses a row and picks the context menu entry with the given label. */
    private void contextMenu(int row, int label) {
        assertTrue(list().getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(screen.getString(label))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    /** Waits for the lookup's thread until the track-info dialog shows. */
    private Dialog infoDialog() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTitleAndTheTracksOfItsArrays() {
        assertEquals(screen.getString(R.string.Audio374624_activity_title), screen.getTitle().toString());
        assertEquals(screen.getTitle(), toolbar(screen.getWindow().getDecorView()).getTitle());
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio374624_track_titles)),
                rows(R.id.row_title));
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio374624_track_descriptions)),
                rows(R.id.row_description));
        // Built at once: the playlist manager was not asked, and there is no refresh action.
        for (Intent intent : started) {
            assertFalse(intent.getComponent().getClassName().endsWith("PlaylistManager"));
        }
        assertNull(menu().findItem(R.id.refresh));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        list().getChildAt(1).performClick();
        idle();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Kendang Koplo download", service.getCurrentItem().title);
        assertEquals("Kendang Koplo download", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(125, seekBar.getMax());
        assertTrue(service.getCurrentPosition() > 0);
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));

        // Dragging the seek bar seeks.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60, true);
        idle();
        assertEquals(60, service.getCurrentPosition());
        assertEquals("1:00", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        click(R.id.next);
        assertEquals("Koplo radio", service.getCurrentItem().title);
        assertEquals("Koplo radio", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Kendang Koplo download", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());

        select(R.id.shuffle_mode_off);
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        // The modes are stored, so the next screen opens with them.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.gardelio.kendang.dangdutkoplo.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void optionsMenuStopsAndGoesToTheCurrentTrackWithoutShare() {
        list().getChildAt(1).performClick();
        idle();
        // This screen's flags turn share off, in the options and in the row's context menu.
        assertNull(menu().findItem(R.id.share));
        assertTrue(list().getChildAt(1).performLongClick());
        AlertDialog rowMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, rowMenu.getListView().getAdapter().getCount());
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), rowMenu.getListView().getAdapter().getItem(0).toString());
        rowMenu.dismiss();

        select(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        select(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // The screen blanks the title of a stopped track.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStatusOfALiveStream() throws Exception {
        StreamServer server = new StreamServer(new File("src/main/assets/kendang_3.wav"), 8000, 5);
        server.start();
        try {
            contextMenu(2, R.string.audio_context_menu_track_info);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            Dialog info = infoDialog();
            assertEquals("Koplo radio" + System.lineSeparator() + System.lineSeparator() + "kendang_3",
                    text(info, R.id.title_text));
            String status = text(info, R.id.shoutcast_text);
            assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
            assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 5)));
            assertEquals("Live dangdut koplo", text(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            info.dismiss();
        } finally {
            server.stop();
        }
        // A track without tags gets no info dialog here, only a toast that names it. (Robolectric's
        // removeDialog does not dismiss, so the progress dialog stays the latest one.)
        contextMenu(1, R.string.audio_context_menu_track_info);
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals("Kendang Koplo download", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void recreatingKeepsTheListTheInfoDialogAndThePlayback() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DOWNLOAD, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Koplo");
        list().getChildAt(1).performClick();
        idle();
        contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Kendang Koplo download", text(infoDialog(), R.id.title_text));

        controller.recreate();
        screen = controller.get();
        idle();
        // The platform shows the managed dialog again after a recreation; Robolectric's
        // ShadowActivity keeps its own dialogs and does not, so the test does the platform's part.
        screen.showDialog(2);
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio374624_track_titles)),
                rows(R.id.row_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Kendang Koplo download", text(info, R.id.title_text));
        assertEquals("A kendang pattern from the web", text(info, R.id.description_text));
        assertEquals("Kendang Koplo download", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
