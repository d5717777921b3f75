package com.gardelio.kendang.dangdutkoplo;

// STAND-IN: replaces the live stream server (a Shoutcast v1 server) that the app's live stream
// tracks point at. It is not part of the app. It loops one audio file as a live stream at /stream,
// answers the Shoutcast status page /7.html with figures from its own state, and serves the other
// files of that file's folder by name (the app's URL tracks). Start it by hand:
//   java -Dstream.port=8000 com.gardelio.kendang.dangdutkoplo.StreamServer src/main/assets/<file>
// The port comes from the system property stream.port, else the environment variable STREAM_PORT,
// else 8000. A file whose bitrate the JDK cannot read from its header is paced at 128 kbit/s.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

public final class StreamServer {
    private final File file;
    private final int maxListeners;
    private final int bitrate;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<Object, InetAddress> listeners = new ConcurrentHashMap<>();
    private int peakListeners;
    private volatile boolean running;

    public StreamServer(File file, int port, int maxListeners) throws IOException {
        this.file = file;
        this.maxListeners = maxListeners;
        this.bitrate = bitrateOf(file);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/stream", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                stream(exchange);
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, "text/html", "<html><body>" + status() + "</body></html>");
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: StreamServer <audio file to loop>");
            System.exit(2);
        }
        String env = System.getenv("STREAM_PORT");
        int port = Integer.getInteger("stream.port", env != null ? Integer.parseInt(env) : 8000);
        StreamServer s = new StreamServer(new File(args[0]), port, 32);
        s.start();
        System.out.println("Streaming " + args[0] + " at http://127.0.0.1:" + s.getPort() + "/stream");
    }

    public void start() {
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private synchronized String status() {
        String name = file.getName();
        String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        return listeners.size() + "," + (file.canRead() ? 1 : 0) + "," + peakListeners + ","
                + maxListeners + "," + new HashSet<>(listeners.values()).size() + "," + bitrate + ","
                + title;
    }

    private void stream(HttpExchange exchange) throws IOException {
        Object listener = new Object();
        synchronized (this) {
            if (!file.canRead() || listeners.size() >= maxListeners) {
                send(exchange, 503, "text/plain", file.canRead() ? "Server full" : "Stream offline");
                return;
            }
            listeners.put(listener, exchange.getRemoteAddress().getAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Sent in tenths of a second at the bitrate, looping the file, until the listener leaves.
            byte[] buffer = new byte[Math.max(1, bitrate * 1000 / 8 / 10)];
            while (running) {
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while (running && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        out.flush();
                        Thread.sleep(100);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener left or the server stopped
        } finally {
            listeners.remove(listener);
            exchange.close();
        }
    }

    /** Serves the other files of the streamed file's folder by name: the app's URL tracks. */
    private void serveFile(HttpExchange exchange) throws IOException {
        File other = new File(file.getAbsoluteFile().getParentFile(), new File(exchange.getRequestURI().getPath()).getName());
        if (!other.isFile()) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        String type = URLConnection.guessContentTypeFromName(other.getName());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, other.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(other.toPath(), out);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** kbit/s of a PCM file (WAV, AIFF, AU); 128 for other formats. */
    private static int bitrateOf(File file) {
        try {
            AudioFormat f = AudioSystem.getAudioFileFormat(file).getFormat();
            int kbps = Math.round(f.getFrameRate() * f.getFrameSize() * 8 / 1000);
            if (kbps > 0) {
                return kbps;
            }
        } catch (Exception e) {
            // not a format the JDK reads
        }
        return 128;
    }
}
