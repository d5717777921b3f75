package com.gardelio.kendang.dangdutkoplo;

import android.content.Context;
import android.content.res.Resources;

import com.gardelio.kendang.dangdutkoplo.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with a cursor and the shuffle and repeat modes that decide where the
 * cursor goes next. PlaylistExpander builds it from the screen's four track arrays, and
 * PlaylistLoader keeps it in a JSON file in the app's files directory.
 */
class Playlist {
    enum PlaylistSource { AUTOMATIC }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL always moves on, wrapping at either end; TRACK_ENDED follows the repeat mode.
     */
    enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * The context whose assets hold the LIST entries. The managers' expander has no context of its
     * own, so every context handed to this class (isExpandable, the screens' expander, the loader)
     * leaves its application context here.
     */
    private static volatile Context assetContext;

    /** The screen's class name; the managers and the service tell playlists apart by it. */
    String id;
    String name;
    /** Asset sub-folder of the ASSET items; null or "" means the assets' root. */
    String folder;
    String title, description, genre, artwork, language, author, version, artist, cover, path, category;
    String[] files, descriptions, titles, types;
    PlaylistSource source;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The play order while shuffleMode is SHUFFLE: item indexes, made by shuffle(). */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    private static void remember(Context context) {
        assetContext = context.getApplicationContext();
    }

    /**
     * True when the arrays hold a LIST entry: such a list is loaded or expanded by the playlist
     * manager, never built at once on the main thread.
     */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        remember(context);
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.valueOf(types[i]) == TrackType.LIST && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare their list with the service's. A playlist keeps
     * nothing derived from other playlists, so there is nothing to drop.
     */
    static void clearCache() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** An index outside the list leaves no current item (-1). */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist: the same screen's list, whichever copy. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same instance, or the same playlist with the same tracks in the same order. */
    boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    void shuffle() {
        Integer[] shuffled = new Integer[items.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = i;
        }
        List<Integer> list = Arrays.asList(shuffled);
        Collections.shuffle(list);
        if (isValidIndex(currentIndex)) {
            Collections.swap(list, 0, list.indexOf(currentIndex));
        }
        order = new int[shuffled.length];
        for (int i = 0; i < shuffled.length; i++) {
            order[i] = shuffled[i];
        }
    }

    void previous() {
        currentIndex = step(-1, true);
    }

    /**
     * At a track's end ONE_TRACK stays on the track and OFF ends the list (-1) after its last
     * track; ALL_TRACKS and a manual step wrap around.
     */
    void next(AdvanceReason reason) {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        currentIndex = step(1, reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    /** The index delta places away in play order, or -1 past an end when not wrapping. */
    private int step(int delta, boolean wrap) {
        int n = items.size();
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && (order == null || order.length != n)) {
            shuffle();
        }
        int position = currentIndex;
        if (shuffled && isValidIndex(currentIndex)) {
            for (position = 0; order[position] != currentIndex; position++) {
            }
        }
        if (position < 0) {
            position = delta > 0 ? -1 : n;
        }
        int target = position + delta;
        if (target < 0 || target >= n) {
            if (!wrap || n == 0) {
                return -1;
            }
            target = (target + n) % n;
        }
        return shuffled ? order[target] : target;
    }

    /**
     * Builds a playlist. The screens give it a context and their track arrays (withResources); the
     * playlist managers give it the id and name of the list they expand and the arrays they read
     * (addTracks), on their worker thread. Each LIST entry is replaced by the tracks its M3U file
     * lists. cancel() may come from another thread at any time; build() then returns null.
     */
    static class PlaylistExpander {
        private enum Phase { PENDING, RUNNING, DONE }

        String key, playlistId, name;
        String title, description, genre, artwork, language, author, version, artist, cover, path, category;
        String[] files, descriptions, titles, types;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile Phase phase = Phase.PENDING;
        private volatile boolean cancelled;
        private boolean failed;

        PlaylistExpander(Context context) {
            remember(context);
        }

        PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            remember(context);
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /** The four arrays are parallel: entry i of each describes track i. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            phase = Phase.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                TrackType type = TrackType.valueOf(types[i]);
                if (type == TrackType.LIST) {
                    addList(files[i], descriptions[i]);
                } else {
                    tracks.add(new AudioItem(files[i], type, titles[i], descriptions[i]));
                }
            }
            return this;
        }

        /**
         * Reads an M3U list: each "#EXTINF:seconds,title" line names the entry after it; an entry
         * with a scheme ("http://...") is a URL track, any other an asset.
         */
        private void addList(String uri, String description) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(open(uri), "UTF-8"))) {
                String line;
                String entryTitle = null;
                while ((line = in.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        entryTitle = line.substring(line.indexOf(',') + 1);
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        TrackType type = line.contains("://") ? TrackType.URL : TrackType.ASSET;
                        tracks.add(new AudioItem(line, type, entryTitle != null ? entryTitle : line, description));
                        entryTitle = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
        }

        private static InputStream open(String uri) throws IOException {
            if (uri.contains("://")) {
                return new URL(uri).openStream();
            }
            Context context = assetContext;
            if (context == null) {
                throw new FileNotFoundException("No context to read the asset " + uri);
            }
            return context.getAssets().open(uri);
        }

        /** Null when cancelled or when a list could not be read. */
        Playlist build() {
            if (cancelled || failed) {
                phase = Phase.DONE;
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(tracks));
            playlist.id = playlistId;
            playlist.name = name;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.description = description;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.language = language;
            playlist.author = author;
            playlist.version = version;
            playlist.artist = artist;
            playlist.cover = cover;
            playlist.path = path;
            playlist.category = category;
            playlist.files = files;
            playlist.descriptions = descriptions;
            playlist.titles = titles;
            playlist.types = types;
            phase = Phase.DONE;
            return playlist;
        }

        boolean isPending() {
            return phase == Phase.PENDING;
        }

        boolean isRunning() {
            return phase == Phase.RUNNING;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }
    }

    /**
     * Reads and writes a playlist as one JSON object in the app's files directory. open() reads
     * the file and its save time; readPlaylist() then makes the playlist. CANCEL sets state from
     * the main thread while the worker reads.
     */
    static class PlaylistLoader {
        enum LoadState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        volatile LoadState state = LoadState.IDLE;
        /** When the file was saved, in epoch milliseconds. */
        long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        void open(Context context, String file) throws IOException {
            remember(context);
            state = LoadState.READING;
            try (InputStream in = context.openFileInput(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state == LoadState.CANCELLED) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                throw failure(e);
            }
        }

        Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist p = new Playlist(new ArrayList<AudioItem>());
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), TrackType.valueOf(o.getString("trackType")),
                            o.optString("title", null), o.optString("description", null));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.genre = json.optString("genre", null);
                p.artwork = json.optString("artwork", null);
                p.language = json.optString("language", null);
                p.author = json.optString("author", null);
                p.version = json.optString("version", null);
                p.artist = json.optString("artist", null);
                p.cover = json.optString("cover", null);
                p.path = json.optString("path", null);
                p.category = json.optString("category", null);
                p.files = strings(json.optJSONArray("files"));
                p.descriptions = strings(json.optJSONArray("descriptions"));
                p.titles = strings(json.optJSONArray("titles"));
                p.types = strings(json.optJSONArray("types"));
                p.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
                p.setCurrentIndex(json.getInt("currentIndex"));
                if (state != LoadState.CANCELLED) {
                    state = LoadState.DONE;
                }
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw failure(e);
            }
        }

        void writePlaylist(Context context, String file) throws IOException {
            remember(context);
            state = LoadState.WRITING;
            Playlist p = playlist;
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("trackType", item.trackType.name())
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject().put("timestamp", timestamp).put("items", items)
                        .put("id", p.id).put("name", p.name).put("folder", p.folder)
                        .put("title", p.title).put("description", p.description).put("genre", p.genre)
                        .put("artwork", p.artwork).put("language", p.language).put("author", p.author)
                        .put("version", p.version).put("artist", p.artist).put("cover", p.cover)
                        .put("path", p.path).put("category", p.category)
                        .put("files", array(p.files)).put("descriptions", array(p.descriptions))
                        .put("titles", array(p.titles)).put("types", array(p.types))
                        .put("source", p.source != null ? p.source.name() : null)
                        .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                        .put("playerState", p.playerState.name()).put("currentIndex", p.currentIndex);
                out.write(o.toString().getBytes("UTF-8"));
                state = LoadState.DONE;
            } catch (IOException | JSONException e) {
                throw failure(e);
            }
        }

        private IOException failure(Exception e) {
            state = LoadState.FAILED;
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        private static JSONArray array(String[] strings) {
            return strings != null ? new JSONArray(Arrays.asList(strings)) : null;
        }

        private static String[] strings(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        boolean isReading() {
            return state == LoadState.READING;
        }

        boolean isWriting() {
            return state == LoadState.WRITING;
        }
    }
}
