/*
 * lookUp runs StreamInfoTask with a callback that appends every argument it receives to calls. It
 * waits for the background work, then idles the main looper so the posted callbacks run, and
 * returns a copy of what arrived. One test reads real figures from StreamServer while two
 * listeners are connected. The other checks that each kind of failure reports the url and its own
 * negative status, followed by the empty result.
 */
package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stream-status lookup of a live stream, against the stream server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by lookups and cleared after each one, so a test can run several lookups one after
     * another.
     */
    private final List<Object> calls = new ArrayList<>();

    private List<Object> lookUp(String url) throws Exception {
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.LoadCallback() {
            @Override
            public void onLoaded(LoadResult result) {
                calls.add(result);
            }

            @Override
            public void onError(String error, int status) {
                calls.add(error);
                calls.add(status);
            }
        });
        task.execute(url);
        // Waits at most 20 s for the background part. A timeout fails the test.
        task.get(20, TimeUnit.SECONDS);
        // The callbacks are posted to the main looper and run only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> result = new ArrayList<>(calls);
        calls.clear();
        return result;
    }

    @Test
    public void readsTheStatusOfALiveStream() throws Exception {
        // 8 kHz, 16-bit mono PCM: 128 kbit/s
        File tone = tmp.newFile("Evening Song.wav");
        // 8000 frames of 2 bytes each make one second of silence, 16000 bytes in all.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), format, 8000),
                AudioFileFormat.Type.WAVE, tone);
        // Allows at most 5 listeners, and that number is reported as the max-listeners figure.
        StreamServer server = new StreamServer(tone, 0, 5);
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getPort() + "/stream";
            // two listeners on this one machine
            InputStream first = new URL(url).openStream();
            InputStream second = new URL(url).openStream();
            // Reading one byte from each connection makes sure the server has accepted and counted
            // both listeners before the status is read.
            first.read();
            second.read();
            List<Object> calls = lookUp(url);
            first.close();
            second.close();

            assertEquals(1, calls.size());
            LoadResult r = (LoadResult) calls.get(0);
            assertEquals(Arrays.asList(1, 2, 1, 2, 5, 128), Arrays.asList(r.status, r.currentListeners,
                    r.uniqueListeners, r.peakListeners, r.maxListeners, r.bitrate));
            // The title is the file name without its extension.
            assertEquals("Evening Song", r.getStreamTitle());
        } finally {
            server.stop();
        }
    }

    @Test
    public void failuresReportTheUrlAndStatusThenTheEmptyResult() throws Exception {
        // The port is bound and then released, so nothing listens on it and the connection is
        // refused, which gives -1.
        ServerSocket free = new ServerSocket(0);
        String unreachable = "http://127.0.0.1:" + free.getLocalPort() + "/stream";
        free.close();
        assertEquals(Arrays.asList(unreachable, -1, LoadResult.empty()), lookUp(unreachable));

        // A string that is not a url gives -2.
        assertEquals(Arrays.asList("not a url", -2, LoadResult.empty()), lookUp("not a url"));

        // An ordinary web page instead of a stream's status page gives -3.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        web.start();
        try {
            String webUrl = "http://127.0.0.1:" + web.getAddress().getPort() + "/live";
            assertEquals(Arrays.asList(webUrl, -3, LoadResult.empty()), lookUp(webUrl));
        } finally {
            web.stop(0);
        }
    }
}
