package com.gardelio.kendang.dangdutkoplo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the Shoutcast status page (scheme://host:port/7.html) of a live stream in the background
 * and reports the parsed figures on the main thread. On failure the callback gets onError with the
 * stream URL and a status (-1 server not reached, -2 bad URL, -3 no status page there), then
 * onLoaded with {@link LoadResult#empty()}, so the screen always closes its progress dialog.
 */
final class StreamInfoTask extends TrackInfoTask<String> {

    /** Receives the status of a stream on the main thread. */
    interface LoadCallback {
        void onLoaded(LoadResult result);

        void onError(String error, int status);
    }

    static final int ERROR_CONNECTION = -1;
    static final int ERROR_BAD_URL = -2;
    static final int ERROR_NO_STATUS_PAGE = -3;

    // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
    private static final Pattern STATUS_PAGE = Pattern.compile(
            "<body>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LoadCallback callback;
    private String streamUrl;

    StreamInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        streamUrl = urls[0];
        URL statusUrl;
        try {
            URL url = new URL(streamUrl);
            String protocol = url.getProtocol();
            if (url.getHost().isEmpty() || !("http".equals(protocol) || "https".equals(protocol))) {
                return ERROR_BAD_URL;
            }
            statusUrl = new URL(protocol, url.getHost(), url.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            return ERROR_BAD_URL;
        }
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers give the status page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ERROR_NO_STATUS_PAGE;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ERROR_CONNECTION;
        }
        Matcher m = STATUS_PAGE.matcher(page);
        if (!m.find()) {
            return ERROR_NO_STATUS_PAGE;
        }
        return new LoadResult(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(5)), Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(6)), m.group(7));
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof LoadResult) {
            callback.onLoaded((LoadResult) result);
        } else {
            callback.onError(streamUrl, (Integer) result);
            callback.onLoaded(LoadResult.empty());
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
