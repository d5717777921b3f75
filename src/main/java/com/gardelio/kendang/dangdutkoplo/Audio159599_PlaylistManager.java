/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through LocalBroadcastManager broadcasts. Every status change
 * goes through setStatus, which keeps it in a volatile field and in SharedPreferences, so static
 * helpers such as readStatus and isLoadingOrExpanding can query it from other components. A loaded
 * or expanded playlist is stored in the static currentPlaylist, which expand and save take as
 * input, so a load or setCurrentPlaylist must come first. Cancel intents are acted on in
 * onStartCommand, which flags the loader or expander currently working.
 */
package com.gardelio.kendang.dangdutkoplo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio159599_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.action.SAVE";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_BASE_NAME = "com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.";
    private static final String PREF_STATUS = "STATUS";
    public static final String PREFS_NAME = "com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager";
    public static final String RECEIVER_ERROR = "com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.broadcast.ERROR";
    public static final String RECEIVER_PLAYLIST_EXPANDED = "com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String RECEIVER_PLAYLIST_LOADED = "com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String RECEIVER_PLAYLIST_NOT_LOADED = "com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String RECEIVER_PLAYLIST_SAVED = "com.gardelio.kendang.dangdutkoplo.Audio159599.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile makes the write visible there.
     */
    private volatile boolean cancelRequested;
    /**
     * Replaced on each expand so onStartCommand and onDestroy can cancel the build in progress.
     */
    private volatile Playlist.PlaylistExpander builder;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced on each load or save so a cancel can mark it CANCELLED while it is reading or
     * writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value given to setStatus; error and not-loaded broadcasts report it as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio159599_PlaylistManager() {
        super("Audio159599_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without
     * EXTRA_MAX_AGE gets 24 hours instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio159599_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed.
     * Only the first three set a status here.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Kept in the field rather than a local so onStartCommand can cancel it during open or
        // readPlaylist.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // The clock is read before open, so the age is measured from the start of this call.
            long time = System.currentTimeMillis();
            this.loader.open(this, fileName);
            // Returns without setting a status, leaving whatever onHandleIntent set; the cancel
            // check there decides what is reported.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                return null;
            }
            long age = time - this.loader.timestamp;
            // Example: maxAge 86400000 with age 90000000 gives STALE. A negative age, where
            // timestamp is after time, also counts as stale. A maxAge of zero or less skips
            // this check.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // An IOException here lands in the ERROR_LOADING branch below, like one from open.
            Playlist playlist = this.loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the persisted status, giving UNKNOWN when the preferences or the key are absent. Only
     * setStatus writes the key, always with a PlaylistStatus name, so valueOf gets a valid
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return status;
        }
        if (!prefs.contains(PREF_STATUS)) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getIntentBaseName() {
        return INTENT_BASE_NAME;
    }

    /**
     * Lets other code supply the playlist that later expand and save intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends at ERROR_SAVING with an error broadcast
     * carrying that filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Held in the field; onDestroy leaves it alone while the status is SAVING, so a running
        // write is not cancelled there.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.writePlaylist(this, filename);
            // Only after a write without IOException does the status become SAVED and
            // PLAYLIST_SAVED go out with the filename.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(RECEIVER_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, filename);
            this.localBroadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the stored value is in place before any broadcast that
     * follows the call.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }
        prefsEditor.putString(PREF_STATUS, newStatus.name());
        prefsEditor.commit();
    }

    /**
     * EXTRA_STATUS comes from the status field, so each caller sets the status first; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(RECEIVER_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from any context without binding to
     * the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so every broadcast has a manager
        // to send through.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is under way, a loader still reading or writing is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.builder != null) {
            // Only a running or pending expander is cancelled.
            if (this.builder.isRunning() || this.builder.isPending()) {
                this.builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding reports true for the whole load, including
                // the early error exit below.
                setStatus(PlaylistStatus.LOADING);
                String extra_filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 86400000 ms, 24 hours, count as stale;
                // createLoadIntent passes 0 to accept any age.
                long extra_maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (extra_filename == null || "".equals(extra_filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(extra_filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(extra_filename, extra_maxAgeMillisecs);
                // A cancel outweighs the result: with cancelRequested set, or the loader or
                // expander cancelled, even a playlist that was read is dropped and
                // CANCELLED_LOADING is reported.
                if (this.cancelRequested || ((this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(extra_filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(RECEIVER_PLAYLIST_LOADED);
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Set before the broadcast so receivers can fetch the playlist through
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, extra_filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.localBroadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
                // Reached for stale, missing or unreadable files and for an early cancelled or
                // failed loader. Receivers read the reason from EXTRA_STATUS.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(RECEIVER_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, extra_filename);
                this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // With nothing loaded the error broadcast carries neither filename nor playlist
                // id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = playlist.id;
                // Each id names a string-array resource with the extra tracks' files, titles,
                // descriptions and types, which addTracks takes in that order.
                int extra_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int extra_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int extra_desc = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int extra_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the boolean extra and a filename that is not empty. A null filename
                // still passes here: with the flag true, savePlaylist gets null and reports
                // ERROR_SAVING.
                boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                // Checked before any resources are read, so a cancel that came first skips the
                // build.
                if (this.cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.builder != null) {
                            String[] restFiles = resources.getStringArray(extra_files);
                            String[] restTitles = resources.getStringArray(extra_titles);
                            String[] restDesc = resources.getStringArray(extra_desc);
                            String[] restTypes = resources.getStringArray(extra_types);
                            // The id and name go to the constructor; path, source, category and
                            // version are copied so the expanded playlist keeps them.
                            this.builder.path = playlist.path;
                            this.builder.source = playlist.source;
                            this.builder.category = playlist.category;
                            this.builder.version = playlist.version;
                            expanded = this.builder.addTracks(restFiles, restTitles, restDesc, restTypes).build();
                        }
                    }
                }
                // A cancel during the build outweighs any playlist it returned.
                if (this.builder != null && this.builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; currentPlaylist is then replaced so later save
                    // or expand intents use the expanded list.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(RECEIVER_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.localBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, moving the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expanded, filename);
                        return;
                    }
                    return;
                } else {
                    // Reached when resources were null or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist or a missing filename
                // ends in ERROR_SAVING there.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the queue reaches it, so a cancel can
     * stop work the worker thread is doing now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never cleared, so any later load or expand this instance handles ends as
                // cancelled.
                this.cancelRequested = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued through super, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
