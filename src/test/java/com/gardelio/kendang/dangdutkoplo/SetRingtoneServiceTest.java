/*
 * Each test sends one or more requests to a single SetRingtoneService and reads each answer before
 * it checks anything. The service is built once per test by a Robolectric ServiceController. send
 * puts the extras on an intent, runs one start command, and returns the name of the next broadcast
 * that the recorder caught. defaultSound follows RingtoneManager's default uri for a type to its
 * media store row. read loads a whole stream so a copied file can be compared byte for byte with
 * its source. The controller and the startId counter are shared by all sends in a test, so each
 * request gets a new start id.
 */
package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Starts SetRingtoneService with the extras the screens put in (item, playlist folder, type) and
 * waits for its local broadcast, then looks at the copied file, the media store row and the
 * default sound that RingtoneManager reads back from Settings.System.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Common prefix of the extra keys and the broadcast actions. send adds it to the key names and
     * strips it from the received action, so "...SetRingtoneService.RINGTONE_SET" comes back as
     * "RINGTONE_SET".
     */
    private static final String P = "com.gardelio.kendang.dangdutkoplo.SetRingtoneService.";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private ServiceController<SetRingtoneService> controller;
    private int startId;
    private BroadcastRecorder recorder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set up before the service exists and before any command is sent, with the prefix and the
        // two action names that send later compares against.
        recorder = new BroadcastRecorder(app, P, "RINGTONE_SET", "ERROR");
        // create() runs once per test, and every send reuses this one service instance with a
        // fresh start command.
        controller = Robolectric.buildService(SetRingtoneService.class).create();
    }

    @After
    public void tearDown() {
        // Without this, a receiver registered by one test would still be registered in the next.
        recorder.unregister();
    }

    @Test
    public void assetTrackBecomesEachTypesDefaultSound() throws Exception {
        // The asset name is both the item's uri and the asset that the service has to copy.
        AudioItem item = new AudioItem("kendang_1.wav", AudioItem.TrackType.ASSET, "Kendang one", "");
        byte[] sound = read(app.getAssets().open("kendang_1.wav"));
        // The three arrays are parallel: index i pairs a RingtoneManager type with the public
        // folder its copy should land in and the media store flag that should be set for it.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            // An empty folder extra is sent here, and null in the other tests; both must still
            // succeed.
            assertEquals("RINGTONE_SET", send(item, "", types[i]));
            try (Cursor row = defaultSound(types[i])) {
                assertEquals("Kendang one", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                for (String flag : flags) {
                    // All three flags are checked on every row. In the alarm pass (i = 2),
                    // IS_ALARM must be 1 and the other two must be 0, so a row marked for several
                    // types fails.
                    assertEquals(flag, flag.equals(flags[i]) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flag)));
                }
                File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                // Both sides are made canonical so that relative parts or links in the external
                // storage path do not make equal folders compare unequal.
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]).getCanonicalFile(),
                        copy.getParentFile().getCanonicalFile());
                // The copy must hold exactly the asset's bytes, not a re-encoded or partial
                // version.
                assertArrayEquals(sound, read(new FileInputStream(copy)));
            }
        }
    }

    @Test
    public void fileTrackBecomesTheNotificationSound() throws Exception {
        File track = temp.newFile("drum.wav");
        byte[] sound = read(app.getAssets().open("kendang_2.wav"));
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(sound);
        }
        // A URL-type item whose uri is a plain absolute file path, which is how a local file track
        // is given to the service.
        AudioItem item = new AudioItem(track.getAbsolutePath(), AudioItem.TrackType.URL, "Drum", "");
        assertEquals("RINGTONE_SET", send(item, null, RingtoneManager.TYPE_NOTIFICATION));
        try (Cursor row = defaultSound(RingtoneManager.TYPE_NOTIFICATION)) {
            File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            // The media store keeps the name, with a suffix where it makes one unique.
            assertTrue(copy.getName(), copy.getName().startsWith("drum") && copy.getName().endsWith(".wav"));
            assertArrayEquals(sound, read(new FileInputStream(copy)));
        }
    }

    @Test
    public void urlTrackIsReadFromItsServerAndAMissingOneSetsNothing() throws Exception {
        // Port 0 picks any free port, and at most one listener is allowed. Other files in the
        // asset folder are served by name, which is why base + "kendang_3.wav" resolves.
        StreamServer server = new StreamServer(new File("src/main/assets/kendang_1.wav"), 0, 1);
        server.start();
        try {
            String base = "http://localhost:" + server.getPort() + "/";
            // The server answers 404 for a name it has no file for, and the service reports ERROR.
            assertEquals("ERROR", send(new AudioItem(base + "missing.wav", AudioItem.TrackType.URL, "Gone", ""), null,
                    RingtoneManager.TYPE_NOTIFICATION));
            // A failed request must leave the default notification sound unset.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

            AudioItem item = new AudioItem(base + "kendang_3.wav", AudioItem.TrackType.URL, "Remote", "");
            assertEquals("RINGTONE_SET", send(item, null, RingtoneManager.TYPE_NOTIFICATION));
            try (Cursor row = defaultSound(RingtoneManager.TYPE_NOTIFICATION)) {
                File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                // The downloaded copy must equal the asset that the server sent.
                assertArrayEquals(read(app.getAssets().open("kendang_3.wav")), read(new FileInputStream(copy)));
            }
        } finally {
            // Stopped in finally so the server's threads and port are released even when an
            // assertion fails.
            server.stop();
        }
    }

    @Test
    public void streamsAndUnreadableTracksSetNothing() throws Exception {
        // One refused case each: a live stream, a file path that does not exist, and an asset name
        // that does not exist.
        AudioItem[] refused = {
                new AudioItem("http://localhost:8000/stream", AudioItem.TrackType.STREAM, "Radio", ""),
                new AudioItem(new File(temp.getRoot(), "missing.wav").getAbsolutePath(), AudioItem.TrackType.URL, "Gone", ""),
                new AudioItem("missing.wav", AudioItem.TrackType.ASSET, "No asset", ""),
        };
        for (AudioItem item : refused) {
            // item.uri is the assertion message, so a failure names the item that was not refused.
            assertEquals(item.uri, "ERROR", send(item, "", RingtoneManager.TYPE_RINGTONE));
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Not one media store row may have been inserted by any of the refused requests.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    /** The media store row of the default sound that RingtoneManager reads from Settings.System. */
    private Cursor defaultSound(int type) {
        // null here means the service never set a default for this type.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        Cursor row = app.getContentResolver().query(uri, null, null, null, null);
        // The row is left at its first position. The caller closes the cursor, as every test does
        // with try-with-resources.
        assertTrue(String.valueOf(uri), row.moveToFirst());
        return row;
    }

    /** Starts the service as the screens do and returns the name of the broadcast it answers with. */
    private String send(AudioItem item, String folder, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // ++startId gives each request in a test its own start id.
        controller.withIntent(intent).startCommand(0, ++startId);
        // The action suffix is returned, not the whole intent, so callers compare against
        // "RINGTONE_SET" or "ERROR".
        return recorder.next("broadcast").getAction().substring(P.length());
    }

    private static byte[] read(InputStream in) throws IOException {
        // read closes the stream it is given, so callers can pass a freshly opened stream inline.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
