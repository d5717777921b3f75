package com.gardelio.kendang.dangdutkoplo;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: track URI to {@link CacheItem}. It is shared between the
 * service and its loader, saver and updater threads, and is saved as a JSON object in the app's
 * private files (one member per URI).
 */
final class AudioCacheMap {

    interface DeleteCallback {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheListener listener;
    DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    boolean hasItem(String uri) {
        return (uri != null) && items.containsKey(uri);
    }

    /**
     * A URI with no record gives the shared empty item.
     */
    CacheItem getItem(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    void setState(String uri, CacheItem.CacheState state) {
        obtain(uri).state = state;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    void setPinned(String uri, boolean pinned) {
        obtain(uri).pinned = pinned;
    }

    /**
     * A track counts as downloaded while its file is kept (pinned) or its last state is
     * DOWNLOADED, and its local path is known.
     */
    boolean isDownloaded(String uri) {
        CacheItem item = getItem(uri);
        return (item.pinned || (item.state == CacheItem.CacheState.DOWNLOADED)) && (item.localPath.length() > 0);
    }

    /**
     * "" when the track has no local file.
     */
    String getLocalPath(String uri) {
        return getItem(uri).localPath;
    }

    void setLocalPath(String uri, String localPath) {
        obtain(uri).localPath = (localPath != null) ? localPath : "";
    }

    void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /**
     * Copies the other map's items in; they replace records of the same URI. When the replaced
     * record kept a different file, that file is deleted and the result goes to deleteCallback.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String uri = entry.getKey();
            CacheItem item = entry.getValue();
            CacheItem replaced = items.put(uri, item);
            if ((replaced != null) && (replaced.localPath.length() > 0) && (item.localPath.length() > 0)
                    && !replaced.localPath.equals(item.localPath) && new File(replaced.localPath).exists()) {
                final String oldPath = replaced.localPath;
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (deleteCallback != null) {
                            deleteCallback.onDeleteResult(uri, oldPath, success);
                        }
                    }
                }).execute(oldPath);
            }
        }
    }

    /**
     * The folder that holds the downloaded tracks, inside the app's private files.
     */
    String getCacheDir() {
        return new File(NetworkUtils.appContext.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * The same URI always gives the same file: a hash of the URI, then the last part of its path
     * cut down to safe characters. Example: "http://host/a/My Song.mp3?x=1" gives
     * "<hash>_My_Song.mp3".
     */
    String generatePath(String uri) {
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return getCacheDir() + "/" + Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    /**
     * Throws FileNotFoundException when the file was never saved. Reads and writes of cache files
     * take turns, as the saver and the updater may write one file at the same time.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        synchronized (AudioCacheMap.class) {
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> uris = json.keys();
        while (uris.hasNext()) {
            String uri = uris.next();
            JSONObject record = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(record.getString("state"));
            item.pinned = record.getBoolean("pinned");
            item.localPath = record.getString("localPath");
            item.progress = record.getInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }

    void write(Context context, String filename) throws IOException, JSONException {
        synchronized (AudioCacheMap.class) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject record = new JSONObject();
                record.put("state", item.state.name());
                record.put("pinned", item.pinned);
                record.put("localPath", item.localPath);
                record.put("progress", item.progress);
                json.put(entry.getKey(), record);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            CacheItem created = new CacheItem();
            item = items.putIfAbsent(uri, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }
}
