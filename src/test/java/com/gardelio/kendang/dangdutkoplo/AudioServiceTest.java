/*
 * Drives AudioService under Robolectric's shadow MediaPlayer. setUp installs a media info provider
 * that gives every data source 1.5 s, plus an error for the URL track when badUrl is set. It then
 * creates the service with a START intent, takes the instance from its binder, and hands it a
 * playlist built from the Audio159603 arrays. Tests send actions through command, which starts the
 * service and idles the main looper, and move playback on with playOn. Broadcasts are checked in
 * order with next, or the latest one with last; tearDown destroys the service and unregisters the
 * recorder.
 */
package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * AudioService bound with its START action and started with the intents the screens send, on
 * Audio159603's tracks (an asset, a URL track and a live stream). Robolectric's MediaPlayer plays
 * each data source for 1.5 s; the URL track plays only 0.1 s before its player reports an error
 * where the test asks for one.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.gardelio.kendang.dangdutkoplo.";
    /**
     * The data source that the provider makes fail; the failing track is played at index 1 and
     * reported as "Kendang Koplo download".
     */
    private static final String URL = "http://localhost:8000/kendang_3.wav";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Read by the provider each time a source is set up, so a test sets it before playing the
     * track.
     */
    private boolean badUrl;
    private int startId;
    private BroadcastRecorder recorder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        recorder = new BroadcastRecorder(app, P + "broadcast.",
                "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR");
        // Consulted for each data source the player is given, so the asset, the URL and the stream
        // all last 1500 ms here.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // A duration of 1500 ms and no preparation delay.
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1500, 0);
                if (badUrl && source.equals(DataSource.toDataSource(URL))) {
                    // Reports MEDIA_ERROR_UNKNOWN, with extra 0, 100 ms into playback.
                    info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
                return info;
            }
        });

        // The same intent is used to build the service and to bind to it.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).reference.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).withResources(app, R.array.Audio159603_track_files,
                R.array.Audio159603_track_titles, R.array.Audio159603_track_descriptions, R.array.Audio159603_track_types);
        // The playlist id is Audio159603's class name; the manager test below relies on this id
        // matching the playlist it saves and loads.
        expander.playlistId = Audio159603.class.getName();
        playlist = expander.build();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
        recorder.unregister();
    }

    @Test
    public void controlsPlayPauseSeekStepAndStop() {
        // Each next() takes the oldest recorded broadcast, so these checks fix the order
        // Preparing, track, text, Playing.
        play(0);
        assertEquals("Preparing", next("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        next("TRACK_CHANGED");
        assertEquals("Kendang Koplo 2", next("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Playing", next("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        // 1500 ms reads as 1, so durations come in whole seconds with the fraction dropped.
        assertEquals(1, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.audio_manager_notification_channel),
                manager.getNotificationChannel(notification.getChannelId()).getName());

        // Seeks to second 1, which the position broadcast reports back.
        service.seekTo(1);
        assertEquals(1, next("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        command(service.getPauseAction());
        assertEquals("Paused", next("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        play(0);
        assertEquals("Playing", next("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        // Resuming keeps the position set by the seek.
        assertEquals(1, service.getCurrentPosition());

        command(service.getNextAction());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        command(service.getPreviousAction());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        command(service.getStopAction());
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void trackEndsMoveOnAsTheRepeatModeSays() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starts at index 2; repeating all tracks wraps from it to item 0.
        play(2);
        // 1600 ms outlasts the 1500 ms track, so its completion fires.
        playOn(1600);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays the current item 0 instead of moving on.
        playOn(1600);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        playOn(1600);
        assertTrue(service.isStopped());
        // After the last track ends with repeat off, the playlist has no current index.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void aBadTrackReportsAnErrorAndTheServicePlaysOn() {
        badUrl = true;
        // Index 1 is the URL track, whose error is scheduled 100 ms in.
        play(1);
        assertTrue(service.isPlaying());
        // 200 ms passes the error point.
        playOn(200);
        Intent error = last("ERROR");
        assertEquals(app.getString(R.string.unable_to_play_track, "Kendang Koplo download"), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        // After the error the service accepts a new play command.
        play(0);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aManagersLoadedListOfTheSamePlaylistReplacesTheServicesList() throws InterruptedException {
        play(1);
        // The manager saves whatever playlist is set as current here.
        Audio159603_PlaylistManager.setCurrentPlaylist(playlist);
        ServiceController<Audio159603_PlaylistManager> manager = Robolectric.buildService(Audio159603_PlaylistManager.class).create();
        manager.withIntent(new Intent(Audio159603_PlaylistManager.ACTION_SAVE, null, app, Audio159603_PlaylistManager.class)
                .putExtra(Audio159603_PlaylistManager.EXTRA_FILENAME, "Audio159603_playlist.json")).startCommand(0, 1);
        // Waits for the save before loading, because the load reads the file the save wrote.
        awaitBroadcast();
        manager.withIntent(Audio159603_PlaylistManager.createLoadIntent(app, "Audio159603_playlist.json")).startCommand(0, 2);
        awaitBroadcast();

        Playlist loaded = Audio159603_PlaylistManager.getCurrentPlaylist();
        // The load built a new Playlist object.
        assertFalse(loaded == playlist);
        // The service took it over because its id matches the playing playlist.
        assertSame(loaded, service.getPlaylist());
        // The current index 1 survived the save and load.
        assertEquals(1, loaded.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());

        // A playlist whose id is Audio374624's class name, not the playing one's.
        Playlist other = new Playlist.PlaylistExpander(Audio374624.class.getName(), "other").build();
        AudioService.onPlaylistExpanded(other);
        // Idled so that any handling posted by onPlaylistExpanded runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
    }

    private void play(int index) {
        command(service.getPlayAction(), index);
    }

    private void command(String action) {
        command(action, -1);
    }

    private void command(String action, int index) {
        controller.withIntent(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index))
                .startCommand(0, ++startId);
        // Idling after each command runs the broadcasts and player callbacks it queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playOn(long millis) {
        // Moves the paused looper's clock forward, so the shadow player's scheduled completions
        // and errors fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next broadcast must be the named one. */
    private Intent next(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no " + name, recorder.intents.isEmpty());
        Intent intent = recorder.intents.remove(0);
        assertEquals(P + "broadcast." + name, intent.getAction());
        return intent;
    }

    private Intent last(String name) {
        // Scans from the end, so the most recent match is returned.
        for (int i = recorder.intents.size() - 1; i >= 0; i--) {
            if (recorder.intents.get(i).getAction().equals(P + "broadcast." + name)) {
                return recorder.intents.get(i);
            }
        }
        throw new AssertionError("no " + name);
    }

    /** The managers answer on their worker thread; their broadcasts are not recorded here. */
    private void awaitBroadcast() throws InterruptedException {
        // The prefix is empty because the manager's constants are the full action names. A new
        // recorder is made on each call, so only answers sent after it registers count.
        BroadcastRecorder answers = new BroadcastRecorder(app, "", Audio159603_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audio159603_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        answers.next("manager's answer");
        answers.unregister();
    }
}
