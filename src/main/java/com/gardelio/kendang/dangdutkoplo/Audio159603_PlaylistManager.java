package com.gardelio.kendang.dangdutkoplo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each intent on one worker thread, in arrival order. Status is written to shared preferences
 * as well as the field, so the static isLoading/isSaving/isExpanding checks can read it without a
 * service instance.
 */
public class Audio159603_PlaylistManager extends IntentService {
    /**
     * Must stay above the BROADCAST_* constants, which are built from it in declaration order.
     */
    private static final String ACTION_BROADCAST_PREFIX = getPrefix() + "broadcast.";
    public static final String ACTION_CANCEL   = getPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND   = getPrefix() + "action.EXPAND";
    public static final String ACTION_LOAD     = getPrefix() + "action.LOAD";
    public static final String ACTION_SAVE     = getPrefix() + "action.SAVE";
    public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED     = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED      = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RESID = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME    = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RESID = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS    = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID          = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS      = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RESID = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESID  = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.gardelio.kendang.dangdutkoplo.Audio159603.PlaylistManager";
    /**
     * Static, so it outlives each service instance for as long as the process lives. It is written
     * on the worker thread and read through static getters.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio159603_PlaylistManager() {
        super("Audio159603_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, since that check needs j > 0.
     */
    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio159603_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, str);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on every failure path. Only the paths shown set a status: STALE, FRESH,
     * NOT_FOUND or ERROR_LOADING. The early return after open leaves the caller's LOADING
     * status in place.
     */
    private Playlist loadPlaylist(String str, long j) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // Taken before open, so the age is measured from the start of the load, not after
            // the file I/O.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.open(this, str);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                return null;
            }
            // A positive maximum age rejects playlists that are too old or dated in the future.
            long age = currentTimeMillis - this.loader.timestamp;
            // With j = 86400000 (one day), an age of 90000000 gives STALE, and so does an age of
            // -5000.
            if (j > 0 && (age < 0 || age > j)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    /**
     * Gives UNKNOWN when nothing is stored. valueOf throws if the stored name is no longer a
     * PlaylistStatus constant, so renaming constants breaks statuses that are already saved.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        return (sharedPreferences == null || !sharedPreferences.contains(KEY_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Called during static initialisation of the constants above, so it must not read instance
     * state or static fields declared later.
     */
    public static String getPrefix() {
        return "com.gardelio.kendang.dangdutkoplo.Audio159603" + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, gives ERROR_SAVING plus an error broadcast.
     * Replacing this.loader here is what lets onDestroy tell that a save is in progress.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.writePlaylist(this, str);
            setStatus(PlaylistStatus.SAVED);
            Intent intent1 = new Intent();
            intent1.setAction(BROADCAST_PLAYLIST_SAVED);
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            intent1.putExtra(EXTRA_FILENAME, str);
            broadcastManager.sendBroadcast(intent1);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that
     * follows. It must run before broadcastError, which reports this.status.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(KEY_STATUS, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status, plus the file name and playlist id only when each is non-null.
     */
    private void broadcastError(String str, String str2) {
        Intent intent1 = new Intent();
        intent1.setAction(BROADCAST_ERROR);
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        intent1.putExtra(EXTRA_STATUS, this.status.name());
        if (str != null) {
            intent1.putExtra(EXTRA_FILENAME, str);
        }
        if (str2 != null) {
            intent1.putExtra(EXTRA_PLAYLIST_ID, str2);
        }
        broadcastManager.sendBroadcast(intent1);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = loadStatus(contextWrapper);
        return loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = loadStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expand can end in a save.
        return loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any onHandleIntent call, because every result goes out through this
        // manager.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is never marked cancelled here. Only a running or waiting load
        // is.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (24 hours) applies only when the extra is absent.
                // createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                Playlist playlist = loadPlaylist(stringExtra, maxAgeMillis);
                // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                // even if a playlist came back.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                } else if (playlist == null) {
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE or
                    // NOT_FOUND.
                    intent1.putExtra(EXTRA_STATUS, this.status.name());
                    intent1.putExtra(EXTRA_FILENAME, stringExtra);
                    this.broadcastManager.sendBroadcast(intent1);
                    return;
                } else {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so that receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    intent2.putExtra(EXTRA_FILENAME, stringExtra);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent2);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist2;
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist
                // partway through.
                Playlist playlist3 = currentPlaylist;
                if (playlist3 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = playlist3.id;
                // All four ids must name string-array resources. getStringArray throws for 0 or an
                // unknown id.
                int intExtra = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                int intExtra2 = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                int intExtra3 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                int intExtra4 = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                String stringExtra2 = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test. savePlaylist then reports ERROR_SAVING.
                boolean z = !"".equals(stringExtra2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist3.id);
                    playlist2 = null;
                    return;
                } else if (playlist3 != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist3.id, playlist3.name);
                        if (this.expander != null) {
                            String[] stringArray = resources.getStringArray(intExtra);
                            String[] stringArray2 = resources.getStringArray(intExtra2);
                            String[] stringArray3 = resources.getStringArray(intExtra3);
                            String[] stringArray4 = resources.getStringArray(intExtra4);
                            // The builder is seeded with the current playlist's lists before the
                            // resource arrays go to addTracks.
                            this.expander.files = playlist3.files;
                            this.expander.descriptions = playlist3.descriptions;
                            this.expander.titles = playlist3.titles;
                            this.expander.types = playlist3.types;
                            playlist2 = this.expander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                        } else {
                            playlist2 = null;
                        }
                    } else {
                        playlist2 = null;
                    }
                } else {
                    playlist2 = null;
                }
                // Cancellation during the build takes priority over a null result.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else if (playlist2 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist2);
                    if (playlist2 != null) {
                        Intent intent3 = new Intent();
                        intent3.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent3.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, for the same reason as on load.
                        currentPlaylist = playlist2;
                        intent3.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
                        broadcastManager.sendBroadcast(intent3);
                    }
                    // The save runs only after EXPANDED has been broadcast. The status then moves
                    // through SAVING to SAVED or ERROR_SAVING.
                    if (z) {
                        savePlaylist(playlist2, stringExtra2);
                        return;
                    }
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If there is no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the task already
     * running instead of waiting behind it. cancelled is never cleared, so every later intent
     * handled by this instance sees it.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, i, i2);
    }
}
