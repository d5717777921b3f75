/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each request moves the status through setStatus,
 * which keeps it in a volatile field and also commits it to private SharedPreferences, so
 * readStatus and the static isLoading, isExpanding and isSaving helpers can query it from other
 * components. Results go out as local broadcasts. Successful loads and expansions replace the
 * static currentPlaylist that later EXPAND and SAVE requests read. CANCEL is intercepted in
 * onStartCommand on the main thread, which signals the worker through the shared volatile fields.
 */
package com.gardelio.kendang.dangdutkoplo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.gardelio.kendang.dangdutkoplo.Playlist.PlaylistExpander;
import com.gardelio.kendang.dangdutkoplo.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio159602_PlaylistManager extends IntentService {
    /**
     * Reads the last status committed by setStatus and returns UNKNOWN when none has been stored
     * yet. The stored string is turned back with valueOf, so it must be the name of a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix() {
        return "com.gardelio.kendang.dangdutkoplo.Audio159602.PlaylistManager.";
    }

    private static final String PREFS_NAME = "com.gardelio.kendang.dangdutkoplo.Audio159602.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.";

    /**
     * Actions and broadcast names are built from getPrefix(), while extras use EXTRA_PREFIX.
     * Senders and receivers must use these constants rather than spelling the strings out.
     */
    static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Sent on error and not-loaded broadcasts as PlaylistStatus.name(), so a receiver can turn it
     * back with valueOf.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Integer IDs of string-array resources read by the EXPAND request; the four arrays are handed
     * together to PlaylistExpander.addTracks.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Builds an explicit LOAD request for this service. Because the age extra is 0, loadPlaylist
     * skips its age check; an intent without the extra would instead get the one-day limit applied
     * in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio159602_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0: accept a playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * These are written on the worker thread in onHandleIntent and on the main thread in
     * onStartCommand and onDestroy, hence volatile. loader and expander hold the object of the
     * request in progress so that cancel and destroy can reach it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Returns null when the file is missing (NOT_FOUND), unreadable (ERROR_LOADING) or too old
     * (STALE), or when open leaves the loader cancelled or failed. On success it sets FRESH and
     * hands the playlist to AudioService before returning it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist playlist = null;

        // instantiate loader
        loader = new PlaylistLoader();

        // read playlist from file
        if (loader != null) {
            try {
                // remember start time
                long now = System.currentTimeMillis();

                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // check age of playlist
                    long age = now - loader.timestamp;
                    // A max age of 0 or less disables the check. Example: with the one-day default
                    // of 86400000 ms and a file timestamp two days before now, age is 172800000,
                    // which exceeds the limit and yields STALE. A timestamp later than now gives a
                    // negative age and is also STALE.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapping it, moving the status from SAVING to
     * SAVED and broadcasting PLAYLIST_SAVED with the filename. A null playlist, a null or empty
     * filename, or an IOException during the write sets ERROR_SAVING and sends an error broadcast
     * instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // check we have a non-null playlist and filename
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // create loader wrapping the existing playlist
        loader = new PlaylistLoader(playlist);

        // save playlist to file
        if (loader == null) {
            return;
        }
        try {
            loader.writePlaylist(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Assigned in onCreate. Every broadcast in this class goes through it, so no broadcasting code
     * may run before the service is created.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio159602_PlaylistManager() {
        super("Audio159602_PlaylistManager");
    }

    /**
     * The commit is synchronous, so readStatus sees the new value as soon as this returns.
     * broadcastError reads the status field, so callers must set the status before broadcasting an
     * error.
     */
    private void setStatus(PlaylistStatus status) {

        // remember status
        this.status = status;

        // store status
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name. Filename and playlist ID are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // tell current loader or expander to stop when service is destroyed
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Static, so it outlives each service instance. It is set after a successful load or expansion
     * or through setCurrentPlaylist, and read by EXPAND and SAVE, which end in ERROR_EXPANDING or
     * ERROR_SAVING when it is null.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService delivers requests here one at a time on its worker thread, so LOAD, EXPAND and
     * SAVE never overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default: one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back. Otherwise a non-null
                    // playlist becomes currentPlaylist and is announced with its ID. A null one is
                    // announced as not loaded, carrying the status loadPlaylist left, such as
                    // STALE or NOT_FOUND.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent reportIntent = new Intent();
                            reportIntent.setAction(ACTION_PLAYLIST_LOADED);
                            reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            reportIntent.putExtra(EXTRA_FILENAME, filename);
                            reportIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(reportIntent);
                        }
                    } else {
                        Intent reportIntent = new Intent();
                        reportIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        reportIntent.putExtra(EXTRA_STATUS, status.name());
                        reportIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(reportIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so a save can still be requested;
                    // savePlaylist then reports ERROR_SAVING for it.
                    boolean saveIt = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's ID and name and
                            // copies its description, language, author and version, so the built
                            // playlist keeps that metadata and receives tracks built from the four
                            // resource arrays.
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                expander.description = playlist.description;
                                expander.language = playlist.language;
                                expander.author = playlist.author;
                                expander.version = playlist.version;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander's cancellation takes priority over its result. On success the
                    // expanded playlist is first given to AudioService, then replaces
                    // currentPlaylist and is broadcast, and only then is it saved if requested, so
                    // the saved broadcast follows the expanded one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent reportIntent = new Intent();
                            reportIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            reportIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(reportIntent);
                        }

                        if (saveIt) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. It replaces SAVING with ERROR_SAVING when
                // currentPlaylist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
     * request is still being handled on the worker thread. The CANCEL intent is still passed to
     * super, so it also reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null)
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                // tell current loader or expander to stop as well
                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stop intent handling as soon as it gets back to us
                this.stopSelf();
            }

        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio159602_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These read the persisted status rather than the live field, so they work from any
     * ContextWrapper without a service instance. isLoading and isSaving both also return true
     * while EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
