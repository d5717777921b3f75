/*
 * Runs every test once for each of five playlist managers; each parameter row gives the manager
 * class, the screen prefix of its action and broadcast names, the screen whose resource arrays it
 * expands and the URIs expected afterwards. setUp registers a BroadcastRecorder for that prefix,
 * creates the service, and clears the manager's current playlist through reflection. send starts
 * each intent with a rising start id, and assertBroadcast takes the next recorded broadcast in
 * order. The current playlist is read and written by reflection on static methods, so it is shared
 * by everything in one manager class and has to be cleared in setUp.
 */
package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;

/**
 * The LOAD, EXPAND, SAVE and CANCEL jobs of each of the five playlist managers, started with the
 * intents the screens send and answered by the local broadcasts the screens listen to. The
 * managers' IntentService worker runs on its own thread; the test idles the main looper until the
 * broadcast arrives. Audio159597 has no track arrays, so its manager expands Audio159599's.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Common package prefix of every action, broadcast and extra name.
     */
    private static final String P = "com.gardelio.kendang.dangdutkoplo.";
    private static final String FILE = "playlist.json";
    private static final String URL = "http://localhost:8000/kendang_3.wav";
    private static final String STREAM = "http://localhost:8000/stream";

    /**
     * The test name shows the screen, taken from index 1 of each row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> managers() {
        // Expected URIs are asset names in each screen's own order, then the download URL, then
        // the stream; Audio159603 and Audio374624 list only one asset.
        return Arrays.asList(new Object[][]{
                {Audio159597_PlaylistManager.class, "Audio159597", "Audio159599",
                        "kendang_1.wav kendang_2.wav kendang_3.wav " + URL + " " + STREAM},
                {Audio159599_PlaylistManager.class, "Audio159599", "Audio159599",
                        "kendang_1.wav kendang_2.wav kendang_3.wav " + URL + " " + STREAM},
                {Audio159602_PlaylistManager.class, "Audio159602", "Audio159602",
                        "kendang_2.wav kendang_3.wav kendang_1.wav " + URL + " " + STREAM},
                {Audio159603_PlaylistManager.class, "Audio159603", "Audio159603",
                        "kendang_2.wav " + URL + " " + STREAM},
                {Audio374624_PlaylistManager.class, "Audio374624", "Audio374624",
                        "kendang_3.wav " + URL + " " + STREAM},
        });
    }

    private final Class<? extends IntentService> manager;
    private final String screen;
    private final String arrays;
    private final String expandedUris;
    private Application app;
    private ServiceController<? extends IntentService> controller;
    /**
     * Incremented per send, so each start command gets a new id.
     */
    private int startId;
    private BroadcastRecorder recorder;

    public PlaylistManagerTest(Class<? extends IntentService> manager, String screen, String arrays, String expandedUris) {
        this.manager = manager;
        this.screen = screen;
        this.arrays = arrays;
        this.expandedUris = expandedUris;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        recorder = new BroadcastRecorder(app, P + screen + ".PlaylistManager.broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        controller = Robolectric.buildService(manager).create();
        // Static state would otherwise carry a playlist from the previous test into this one.
        setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        recorder.unregister();
    }

    @Test
    public void loadTellsFreshStaleMissingAndUnreadableFilesApart() throws Exception {
        // An empty file name is an ERROR broadcast, while a name with no file behind it is
        // PLAYLIST_NOT_LOADED with NOT_FOUND.
        send(load("", 0));
        assertBroadcast("ERROR", "ERROR_LOADING");
        send(load(FILE, 0));
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND");

        // SAVE writes a template playlist so the next load has a file to read.
        setCurrentPlaylist(template());
        send(intent("SAVE").putExtra(P + "PlaylistManager.extra.FILENAME", FILE));
        assertBroadcast("PLAYLIST_SAVED", null);
        setCurrentPlaylist(null);
        // 86400000 ms is one day, so the file just written counts as fresh, and loading it sets
        // the current playlist with the screen's id.
        send(load(FILE, 86400000L));
        Intent loaded = assertBroadcast("PLAYLIST_LOADED", null);
        assertEquals(screen, loaded.getStringExtra(P + "PlaylistManager.extra.PLAYLIST_ID"));
        assertEquals(screen, getCurrentPlaylist().id);

        // After 20 ms the file is older than a 10 ms limit, which gives STALE.
        Thread.sleep(20);
        send(load(FILE, 10));
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE");

        // Overwrites the file with truncated JSON so parsing fails; with maxAge 0 the file's age
        // does not count against it, as the successful load of a freshly saved file further down
        // also shows.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), FILE))) {
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        send(load(FILE, 0));
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING");
    }

    @Test
    public void expandBuildsTheArraysTracksAndSavesWhatLoadReadsBack() throws Exception {
        setCurrentPlaylist(template());
        // Resource ids come from array(), e.g. arrays "Audio159599" and kind "files" give
        // Audio159599_track_files; Audio159597's row points at Audio159599's arrays.
        Intent expand = intent("EXPAND")
                .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", array("files"))
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", array("titles"))
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", array("types"))
                .putExtra(P + "PlaylistManager.extra.FILENAME", FILE)
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        send(expand);
        // The expanded broadcast comes before the saved one, so they are taken in that order.
        Intent expanded = assertBroadcast("PLAYLIST_EXPANDED", null);
        assertEquals(screen, expanded.getStringExtra(P + "PlaylistManager.extra.PLAYLIST_ID"));
        assertEquals(expandedUris, uris(getCurrentPlaylist()));
        assertBroadcast("PLAYLIST_SAVED", null);

        // Clearing and reloading shows the saved file round-trips the URIs, the stream's title and
        // its live-stream type.
        setCurrentPlaylist(null);
        send(load(FILE, 0));
        assertBroadcast("PLAYLIST_LOADED", null);
        Playlist loaded = getCurrentPlaylist();
        assertEquals(expandedUris, uris(loaded));
        assertEquals("Koplo radio", loaded.getItem(loaded.size() - 1).title);
        assertTrue(loaded.getItem(loaded.size() - 1).trackType.isLiveStream());
    }

    @Test
    public void saveNeedsAPlaylistAndCancelStopsLaterJobs() throws Exception {
        // With no current playlist SAVE reports ERROR_SAVING and writes no file.
        send(intent("SAVE").putExtra(P + "PlaylistManager.extra.FILENAME", FILE));
        assertBroadcast("ERROR", "ERROR_SAVING");
        assertFalse(new File(app.getFilesDir(), FILE).exists());

        Playlist template = template();
        setCurrentPlaylist(template);
        // After CANCEL the next EXPAND and LOAD each answer with their own cancelled status, and
        // the current playlist stays the same object.
        send(intent("CANCEL"));
        send(intent("EXPAND"));
        assertBroadcast("ERROR", "CANCELLED_EXPANDING");
        // The cancelled EXPAND sends nothing more: the next broadcast answers the LOAD.
        send(load(FILE, 0));
        assertBroadcast("ERROR", "CANCELLED_LOADING");
        assertSame(template, getCurrentPlaylist());
    }

    private Playlist template() {
        // The template carries the screen's key and id with an AUTOMATIC source.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = screen + "/playlist";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistId = screen;
        return expander.build();
    }

    private int array(String kind) {
        // getIdentifier returns 0 when no array has that name.
        return app.getResources().getIdentifier(arrays + "_track_" + kind, "array", app.getPackageName());
    }

    private Intent intent(String action) {
        // Explicit intent: the action string plus the manager class as component.
        return new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager);
    }

    private Intent load(String file, long maxAge) {
        return intent("LOAD").putExtra(P + "PlaylistManager.extra.FILENAME", file)
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Waits for the next broadcast and checks its action and STATUS extra. */
    private Intent assertBroadcast(String name, String status) throws InterruptedException {
        Intent intent = recorder.next(name);
        assertEquals(P + screen + ".PlaylistManager.broadcast." + name, intent.getAction());
        if (status != null) {
            assertEquals(status, intent.getStringExtra(P + "PlaylistManager.extra.STATUS"));
        }
        return intent;
    }

    /**
     * Joins the URIs with single spaces so a whole list compares as one string; a null playlist
     * fails at assertNotNull.
     */
    private static String uris(Playlist playlist) {
        assertNotNull(playlist);
        StringBuilder uris = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            uris.append(i > 0 ? " " : "").append(playlist.getUri(i));
        }
        return uris.toString();
    }

    private void setCurrentPlaylist(Playlist playlist) {
        try {
            // Both accessors are static, hence invoke(null, …); reflection failures become
            // AssertionErrors so the test fails visibly.
            manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Playlist getCurrentPlaylist() {
        try {
            return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
