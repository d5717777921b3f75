/*
 * Runs the audio cache service end to end under Robolectric, with a real HTTP download. setUp
 * fills a byte track, serves it and an HTML page from a loopback HttpServer on a free port,
 * reports Wi-Fi as connected, registers a BroadcastRecorder, and creates the service through its
 * binder. Each test sends action intents through send, then runUntil loops over
 * deliverStartedServices, the main looper and a short sleep until a broadcast or condition
 * appears. Assertions read the recorded broadcasts through received, last and statuses, and query
 * the service directly. tearDown destroys every controller, clears the two cache names the tests
 * use from AudioCacheService's static cache map, and stops the server.
 */
package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The cache jobs, driven as the screens drive them: AudioCacheService's start intents and its
 * binder. Tracks come from an HTTP server on the loopback address. The test plays the system's
 * part for the services that AudioCacheService starts: Robolectric only records those intents,
 * so each one is handed to a real instance of its service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the app's action, broadcast and extra names; every string key in these tests is
     * built as P plus a suffix.
     */
    private static final String P = "com.gardelio.kendang.dangdutkoplo.";
    /**
     * The service classes that deliverStartedServices runs itself; a started intent whose
     * component is any other class is kept in otherStarted.
     */
    private static final List<Class<? extends Service>> HELPERS = Arrays.<Class<? extends Service>>asList(
            FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

    /**
     * Body of the served track; setUp sets byte i to (byte) i, so the pattern repeats every 256
     * bytes and a shifted or cut copy fails the Arrays.equals check.
     */
    private final byte[] track = new byte[40000];
    private HttpServer server;
    private String trackUrl;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * One controller per helper class, built on the first intent for that class and reused, so
     * later intents reach the same instance through onStartCommand; tearDown destroys each.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> helpers = new HashMap<>();
    /**
     * Started intents for components outside HELPERS, in the order they were started.
     */
    private final List<Intent> otherStarted = new ArrayList<>();
    private BroadcastRecorder recorder;
    /**
     * Start ids shared by the cache service and every helper; each startCommand pre-increments it,
     * so ids start at 1 and never repeat within a test.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < track.length; i++) {
            track[i] = (byte) i;
        }
        // Port 0 lets the OS pick a free port, read back below to build trackUrl; backlog 0 asks
        // for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", new Serve("audio/mpeg", track));
        // Also answered with status 200, so only the Content-Type tells this page apart from a
        // track.
        server.createContext("/error.html", new Serve("text/html; charset=utf-8", "<html>gone</html>".getBytes("UTF-8")));
        server.start();
        trackUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        app = RuntimeEnvironment.getApplication();
        // Connectivity must read as connected before any download is sent; one test turns it off
        // to cover the offline case.
        setNetwork(true);
        recorder = new BroadcastRecorder(app, P, "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.PROGRESS",
                "AudioCacheLoader.broadcast.LOADED");
        // Created after the recorder is registered, so broadcasts from the service are recorded
        // from its creation on.
        startCacheService();
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> helper : helpers.values()) {
            helper.destroy();
        }
        // In savedCacheSurvivesRestart this is the second instance, because the first was
        // destroyed there.
        controller.destroy();
        recorder.unregister();
        // These are the cache names the tests select; storing null under each in
        // AudioCacheService's static map keeps a loaded map from carrying over into the next test
        // in the same JVM.
        for (String name : new String[] {"audio_cache.dat", "Audio159599_cache.dat"}) {
            AudioCacheService.putCache(name, null);
        }
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadLandsInCacheAndAutoplays() {
        // The autoplay target is handed over as a PendingIntent for AudioService's PLAY action.
        // AudioService is not in HELPERS, so its started intent ends up in otherStarted.
        PendingIntent autoplay = PendingIntent.getService(app, 1,
                new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD");
        download.putExtra(P + "extra.FROM_URI", trackUrl);
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        send(download);
        // Checked right after the start command, before any helper has run.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        runUntil("AudioCache.broadcast.DOWNLOADED");

        // The status broadcasts for this URL in the order they arrived.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(trackUrl));
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        // The last progress report carries the whole 40000-byte body.
        assertEquals(track.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertTrue(service.isDownloaded(trackUrl));
        assertTrue(Arrays.equals(track, read(service.getLocalPath(trackUrl))));
        assertTrue(service.getLocalPath(trackUrl).startsWith(app.getFilesDir().getPath()));
        // Once the job ends, no notification is left posted.
        assertEquals(0, notifications());
        // Delivers the intents still queued; the PLAY intent is not for a helper, so it is
        // collected rather than run.
        deliverStartedServices();
        assertEquals(P + "audio.action.PLAY", otherStarted.get(0).getAction());
    }

    @Test
    public void downloadThatKeepsNoNewFileLeavesNoNotification() {
        download(trackUrl);
        runUntil("AudioCache.broadcast.DOWNLOADED");
        // Cleared so that last() below can only find broadcasts from the second request.
        recorder.intents.clear();
        download(trackUrl);
        // The answer comes without runUntil and without any queued helper intent.
        assertEquals(trackUrl, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        // peek leaves the queue of started services as it is.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(0, notifications());

        setNetwork(false);
        // The server has no other.mp3 context, but the request never reaches it because the
        // network reads as disconnected.
        String otherUrl = trackUrl.replace("track.mp3", "other.mp3");
        download(otherUrl);
        assertFalse(service.hasItem(otherUrl));
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(0, notifications());

        // An HTML page is refused, so no error page is kept as a track.
        setNetwork(true);
        String pageUrl = trackUrl.replace("track.mp3", "error.html");
        download(pageUrl);
        runUntil("AudioCache.broadcast.ERROR");
        // The refused content type appears in the FILE extra of the error broadcast.
        assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(pageUrl).state);
        // Nothing is left at the item's local path.
        assertFalse(new File(service.getLocalPath(pageUrl)).exists());
        assertEquals(0, notifications());
    }

    @Test
    public void deleteRemovesFileOrReportsFailure() throws IOException {
        download(trackUrl);
        runUntil("AudioCache.broadcast.DOWNLOADED");
        File file = new File(service.getLocalPath(trackUrl));
        delete(trackUrl);
        runUntil("AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(trackUrl));
        // The file is gone, but the item stays in the cache, reset to READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(trackUrl).state);

        // A path that cannot be deleted (here a folder with a file in it) is reported.
        recorder.intents.clear();
        // The recorder was cleared, so the DOWNLOADED awaited next comes from this second
        // download.
        download(trackUrl);
        runUntil("AudioCache.broadcast.DOWNLOADED");
        // The && chain makes the assertion fail at the first step that does not succeed: delete
        // the file, make a directory at the same path, then put a file in it so the directory is
        // not empty.
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
        delete(trackUrl);
        runUntil("AudioCache.broadcast.ERROR");
        // The expected message is the app's format string filled with the path.
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // After a failed delete the item still counts as downloaded.
        assertTrue(service.isDownloaded(trackUrl));
    }

    @Test
    public void savedCacheSurvivesRestart() throws InterruptedException {
        // Selects the file that the save after the download writes, which produces the SAVED
        // broadcast awaited below.
        service.changeCurrentFile("audio_cache.dat");
        download(trackUrl);
        runUntil("AudioCache.broadcast.SAVED");
        String localPath = service.getLocalPath(trackUrl);

        // A change made after the automatic save is written by SAVE_CACHE; a second request that
        // asks only for changes writes nothing.
        Thread.sleep(5);
        // The change after the automatic save that SAVE_CACHE must write: the item's state becomes
        // PAUSED, which is checked after the reload.
        service.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
        recorder.intents.clear();
        send(saveCache());
        runUntil("AudioCache.broadcast.SAVED");
        // Sent right after the save with no change in between, so ONLY_IF_CHANGED starts no
        // helper.
        send(saveCache());
        assertNull(shadowOf(app).peekNextStartedService());

        // A new process: the service and its registry of maps start empty. LOAD_CACHE reads the
        // file, and the screen that binds then selects it.
        controller.destroy();
        // Removes the map from the static registry, as a new process would start without it.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Replaces both controller and service; the recorder is still registered.
        startCacheService();
        recorder.intents.clear();
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE");
        load.putExtra(P + "extra.FILENAME", "audio_cache.dat");
        send(load);
        // This is the loader's own LOADED broadcast, not the cache service's.
        runUntil("AudioCacheLoader.broadcast.LOADED");
        // Loaded while it is not the current file, it can be asked for again.
        send(load);
        // The repeated request started a helper again.
        assertNotNull(shadowOf(app).peekNextStartedService());
        // Selecting the file is what makes the loaded items answer the queries below.
        service.changeCurrentFile("audio_cache.dat");
        assertTrue(service.isDownloaded(trackUrl));
        assertEquals(localPath, service.getLocalPath(trackUrl));
        assertEquals(CacheItem.CacheState.PAUSED, service.getItem(trackUrl).state);
    }

    @Test
    public void downloadForAnEarlierFileIsMergedIn() {
        service.changeCurrentFile("Audio159599_cache.dat");
        // Queued for the earlier file; no helper has run yet, because runUntil has not been
        // called.
        download(trackUrl);
        // The screen switches to the shared file before the download runs, so the updater records
        // it in the file it was asked for.
        service.changeCurrentFile("audio_cache.dat");
        // runUntil now runs the helpers, after the current file changed.
        runUntil("AudioCache.broadcast.DOWNLOADED");
        // The item went into the earlier file, so the now-current file does not have it.
        assertFalse(service.hasItem(trackUrl));

        recorder.intents.clear();
        service.mergeAndDeleteCache("Audio159599_cache.dat");
        // The cache service's LOADED broadcast marks that the merge has landed in the current map.
        runUntil("AudioCache.broadcast.LOADED");
        assertTrue(service.isDownloaded(trackUrl));
        assertTrue(new File(service.getLocalPath(trackUrl)).exists());
        // getFileStreamPath resolves the name inside the app's private files directory.
        final File merged = app.getFileStreamPath("Audio159599_cache.dat");
        // The merged file is removed after the LOADED broadcast, so its removal is polled for
        // separately.
        runUntil("deletion of the merged file", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !merged.exists();
            }
        });
        // A merged file is never asked for again.
        service.mergeAndDeleteCache("Audio159599_cache.dat");
        // No helper was started for the second merge request.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /**
     * Builds and creates a fresh service and takes the instance from the binder's reference. It
     * overwrites controller and service, so a restart needs the old controller destroyed first.
     */
    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // What a screen's ServiceConnection does with the binder it is handed.
        service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class))).reference.get();
    }

    private void send(Intent intent) {
        // Robolectric calls onStartCommand with flags 0 and the next shared start id.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void download(String url) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD");
        intent.putExtra(P + "extra.FROM_URI", url);
        send(intent);
    }

    private void delete(String url) {
        Intent intent = new Intent(P + "AudioCache.action.DELETE");
        intent.putExtra(P + "extra.FROM_URI", url);
        send(intent);
    }

    private Intent saveCache() {
        Intent intent = new Intent(P + "AudioCache.action.SAVE_CACHE");
        intent.putExtra(P + "extra.ONLY_IF_CHANGED", true);
        return intent;
    }

    private void setNetwork(boolean connected) {
        // Arguments are state, type, subtype, available and connected: the network stays
        // available, and only the state and the connected flag follow the argument.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected);
        // The shadow ConnectivityManager returns this as the active network to the code under
        // test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /**
     * The system's part: each service that was started gets its intent, on one instance per
     * service class. Intents for other components are kept for the test to check.
     */
    private void deliverStartedServices() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop also picks up intents
        // that the helpers it runs start in turn, and it ends when the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = null;
            for (Class<? extends Service> helper : HELPERS) {
                // Matched by the component's class name, so only explicit intents can be routed to
                // a helper.
                if (helper.getName().equals(intent.getComponent().getClassName())) {
                    type = helper;
                }
            }
            if (type == null) {
                otherStarted.add(intent);
                continue;
            }
            ServiceController<? extends Service> helper = helpers.get(type);
            if (helper == null) {
                // Built with the first intent and created; that same intent is then delivered
                // below through startCommand.
                helper = Robolectric.buildService(type, intent).create();
                helpers.put(type, helper);
            }
            helper.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Any earlier broadcast of this action still in the recorder satisfies the wait at once, which
     * is why tests clear recorder.intents before waiting again for an action they already
     * received.
     */
    private void runUntil(final String action) {
        runUntil(action, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return received(action) > 0;
            }
        });
    }

    /**
     * Runs started services and the main looper until the condition holds.
     */
    private void runUntil(String what, BooleanSupplier condition) {
        // A 30 s wall-clock limit, because the HTTP transfer over the loopback server is real I/O
        // and does not follow the looper's clock.
        long deadline = System.currentTimeMillis() + 30000;
        do {
            deliverStartedServices();
            // Runs the queued main-looper work, including the local broadcasts delivered to the
            // recorder.
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after each pass, so a condition already met returns without sleeping.
            if (condition.getAsBoolean()) return;
            sleep();
        } while (System.currentTimeMillis() < deadline);
        fail("no " + what);
    }

    private int received(String action) {
        int count = 0;
        for (Intent intent : recorder.intents) {
            if ((P + action).equals(intent.getAction())) count++;
        }
        return count;
    }

    /**
     * The latest matching broadcast, or null when none was recorded.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : recorder.intents) {
            if ((P + action).equals(intent.getAction())) found = intent;
        }
        return found;
    }

    /**
     * Keeps the STATUS extra of each STATUS_CHANGE broadcast whose FILE extra equals uri, in the
     * order received.
     */
    private List<String> statuses(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent intent : recorder.intents) {
            if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction()) && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                states.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return states;
    }

    private int notifications() {
        // Counts the notifications currently posted through the shadow NotificationManager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException exception) {
            // Rethrown as AssertionError, so callers need no throws clause and the test fails with
            // the cause attached.
            throw new AssertionError(exception);
        }
    }

    private static void sleep() {
        try {
            // The polling interval of runUntil.
            Thread.sleep(20);
        } catch (InterruptedException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Answers every request on its context with the same content type and body, whatever the
     * method.
     */
    private static final class Serve implements HttpHandler {
        private final String contentType;
        private final byte[] body;

        Serve(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Passing the body length sends an exact Content-Length; the headers must go out
            // before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            // Closing the body stream ends the exchange.
            out.close();
        }
    }
}
