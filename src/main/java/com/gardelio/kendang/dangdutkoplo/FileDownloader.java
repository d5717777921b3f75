/*
 * Takes download and cancel requests for a URL and works through the downloads one at a time on
 * the IntentService worker thread. onStartCommand runs on the main thread as each request arrives,
 * before it waits in the queue, so it fills the two concurrent sets that the worker reads: a URI
 * goes into requested when queued and into cancelled when a cancel names it. download checks
 * cancelled before it connects and again after each chunk it reads. Cancel requests also enter the
 * queue, but onHandleIntent drops them.
 */
package com.gardelio.kendang.dangdutkoplo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL into a local file, one request at a time, and reports DOWNLOADING, PROGRESS and
 * then DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry all the request's extras.
 * The file is written beside its target and renamed when complete, so a file at the target path
 * is always whole. A CANCEL request is taken at once, also while a download runs.
 */
public class FileDownloader extends IntentService {

    /**
     * A cancel names its download only by FROM_URI, so downloads are told apart by URI, not by
     * target path.
     */
    private static final String ACTION_CANCEL = "com.gardelio.kendang.dangdutkoplo.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.gardelio.kendang.dangdutkoplo.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.gardelio.kendang.dangdutkoplo.extra.TO_PATH";
    /**
     * Least gap between PROGRESS broadcasts, so a fast download does not send one report per
     * chunk.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * URIs of downloads queued or running, and those of them asked to stop.
     */
    private final Set<String> requested = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A request without FROM_URI is still queued but does nothing in onHandleIntent.
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Nothing queued or running for the URI: the answer is given at once.
                if (requested.contains(fromUri)) {
                    cancelled.add(fromUri);
                } else {
                    sendResult("com.gardelio.kendang.dangdutkoplo.FileDownloader.broadcast.CANCELLED", intent);
                }
            } else {
                // Recorded here on the main thread, so a cancel that comes while this request
                // waits in the queue finds it.
                requested.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A cancel already did its work in onStartCommand; its queued copy ends here.
        if ((fromUri == null) || ACTION_CANCEL.equals(intent.getAction())) return;
        try {
            download(intent, fromUri);
        } finally {
            // Both sets are cleared after each request, whatever the outcome, so a cancel does not
            // carry over to a later request for the same URI.
            requested.remove(fromUri);
            cancelled.remove(fromUri);
        }
    }

    private void download(Intent request, String fromUri) {
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        // Cancelled while still queued: nothing is fetched and no DOWNLOADING is sent.
        if (cancelled.contains(fromUri)) {
            sendResult("com.gardelio.kendang.dangdutkoplo.FileDownloader.broadcast.CANCELLED", request);
            return;
        }
        // Without OVERWRITE, a file already at the target is the download.
        if (!request.getBooleanExtra("com.gardelio.kendang.dangdutkoplo.extra.OVERWRITE", false) && target.exists()) {
            sendResult("com.gardelio.kendang.dangdutkoplo.FileDownloader.broadcast.DOWNLOADED", request);
            return;
        }
        sendResult("com.gardelio.kendang.dangdutkoplo.FileDownloader.broadcast.DOWNLOADING", request);
        // For a target song.mp3 the bytes go to song.mp3.part until the download is complete.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code outside 200..299 ends as ERROR, e.g. "HTTP 404 Not Found: " followed by the
            // URL.
            if ((code < 200) || (code >= 300)) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra("com.gardelio.kendang.dangdutkoplo.extra.UNACCEPTABLE_MIME_TYPES");
            if ((contentType != null) && (refused != null)) {
                // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg",
                // so the refused list must hold lower-case types without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    sendError(request, "Unacceptable content type " + mimeType + ": " + fromUri);
                    return;
                }
            }
            // getContentLength gives -1 when the size is unknown; TOTAL_BYTES 0 then stands for
            // unknown.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always report, then at most one report per
            // interval.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked once per chunk of up to 16384 bytes, so a cancel takes effect within
                    // one read; the chunk just read is not written.
                    if (cancelled.contains(fromUri)) break;
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        sendProgress(request, progressBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled.contains(fromUri)) {
                part.delete();
                sendResult("com.gardelio.kendang.dangdutkoplo.FileDownloader.broadcast.CANCELLED", request);
                return;
            }
            // The old file at the target is removed before the rename; a failed rename becomes an
            // IOException, which deletes the part file and sends ERROR.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("Cannot rename " + part + " to " + target);
            }
            // The last PROGRESS shows the download whole: with no known size, 5000 bytes received
            // are sent as 5000 of 5000.
            sendProgress(request, progressBytes, (totalBytes > 0) ? totalBytes : progressBytes);
            sendResult("com.gardelio.kendang.dangdutkoplo.FileDownloader.broadcast.DOWNLOADED", request);
        } catch (IOException exception) {
            part.delete();
            sendError(request, exception.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(Intent request, long progressBytes, long totalBytes) {
        Intent progress = new Intent("com.gardelio.kendang.dangdutkoplo.FileDownloader.broadcast.PROGRESS");
        // Every extra of the request goes along, so a receiver can match the report to its request
        // by FROM_URI or by any extra of its own.
        progress.putExtras(request);
        progress.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PROGRESS_BYTES", progressBytes);
        progress.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TOTAL_BYTES", totalBytes);
        send(progress);
    }

    private void sendError(Intent request, String message) {
        Intent error = new Intent("com.gardelio.kendang.dangdutkoplo.FileDownloader.broadcast.ERROR");
        error.putExtras(request);
        error.putExtra("com.gardelio.kendang.dangdutkoplo.extra.ERROR_MESSAGE", message);
        send(error);
    }

    private void sendResult(String action, Intent request) {
        Intent result = new Intent(action);
        result.putExtras(request);
        send(result);
    }

    private void send(Intent broadcast) {
        // The category is added to every broadcast, so a receiver's IntentFilter must list
        // CATEGORY_DEFAULT to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
