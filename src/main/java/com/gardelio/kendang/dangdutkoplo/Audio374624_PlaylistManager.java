/*
 * Runs playlist jobs on a background worker: loading a saved playlist from a file, expanding the
 * current playlist with tracks taken from string-array resources, and saving it back to a file.
 * Callers start it with intents whose action picks the job, and results go out as local broadcasts
 * carrying the filename, playlist id or status. Every status change is also written to private
 * shared preferences, so static helpers can read the last status without a service instance. The
 * playlist in use is kept in a static field that load and expand replace, and that expand and save
 * read. A cancel intent is intercepted on arrival and sets a flag and cancels the active loader or
 * expander, which the worker checks after each step.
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

public class Audio374624_PlaylistManager
        extends
        IntentService
{

    /**
     * Broadcast action names are built from this prefix, which getActionPrefix exposes; extras use
     * the separate prefix below, so the two must not be confused when building filters.
     */
    private final static String ACTION_PREFIX = "com.gardelio.kendang.dangdutkoplo.Audio374624.PlaylistManager.";
    private final static String EXTRA_PREFIX = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Preferences file and key under which setStatus stores the status as its enum constant name.
     */
    private static final String PREFS_MANAGER = "com.gardelio.kendang.dangdutkoplo.Audio374624.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance and is shared with the static accessors; set
     * only when a load or expand succeeds, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so once set on an instance, later loads and expands handled by that
     * instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Hold the most recent job so that onStartCommand and onDestroy can cancel it from another
     * thread; savePlaylist also reuses the loader field for writing.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts send
     * its name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio374624_PlaylistManager()
    {
        super("Audio374624_PlaylistManager");
    }

    /**
     * The maximum age is set to 0, so a load started from this intent accepts a saved playlist
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio374624_PlaylistManager.ACTION_LOAD, null,
                context, Audio374624_PlaylistManager.class);
        intent.putExtra(Audio374624_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio374624_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return (intent);
    }

    /**
     * Returns the playlist only when the file opens and its timestamp is within the allowed age,
     * setting FRESH and notifying AudioService first; a stale, missing, unreadable or cancelled
     * load returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
            return (null);
        }
        try
        {
            // Taken before opening, so time spent in open does not count toward the file's age.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.hasFailed())
            {
                return (playlist);
            }
            // For example, now 10000 and timestamp 4000 give age 6000: a maximum of 5000 marks it
            // STALE, while 0 or 8000 reads it. A timestamp later than now gives a negative age,
            // which is stale for any positive maximum.
            long ageMilliSecs = now - loader.timestamp;
            // A non-positive maximum age accepts any saved playlist
            if (maxAgeMillis <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMillis))
            {
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            else
            {
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException fnfe)
        {
            // This branch comes before the general IOException one, which FileNotFoundException
            // extends, so a missing file is recorded as NOT_FOUND rather than ERROR_LOADING; both
            // return null.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return (playlist);
    }

    /**
     * Reads the persisted status, falling back to UNKNOWN when nothing was ever stored; the stored
     * text must be an enum constant name or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs
                = context.getSharedPreferences(Audio374624_PlaylistManager.PREFS_MANAGER, MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio374624_PlaylistManager.PREFS_STATUS))
        {
            final String statusName = prefs.getString(Audio374624_PlaylistManager.PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return (status);
    }

    public static String getActionPrefix()
    {
        return (Audio374624_PlaylistManager.ACTION_PREFIX);
    }

    /**
     * Lets other code seed the playlist that ACTION_EXPAND extends and ACTION_SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio374624_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is recorded as ERROR_SAVING and broadcast as an
     * error without touching the file.
     */
    private void savePlaylist(Playlist playlist,
                              String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field means a cancel or onDestroy arriving now targets this writer.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }
        try
        {
            loader.writePlaylist(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(Audio374624_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Audio374624_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together, so the instance and the static queries
     * agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(Audio374624_PlaylistManager.PREFS_MANAGER, MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
            editor.putString(Audio374624_PlaylistManager.PREFS_STATUS, status.name());
            // commit writes synchronously, so a getStatus call made after this returns sees the
            // new value.
            editor.commit();
        }
    }

    /**
     * Sends the current status name; the filename and playlist id extras are added only when not
     * null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Audio374624_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio374624_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(Audio374624_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(Audio374624_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return (Audio374624_PlaylistManager.currentPlaylist);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (Audio374624_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading, and below as saving, since an expand may end with a save.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = Audio374624_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = Audio374624_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast path uses this manager, and IntentService calls onCreate before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left untouched, so a write in progress runs on;
        // otherwise an active read or write is marked cancelled, and a running or pending
        // expansion is cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isReading() || loader.isWriting())
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if (Audio374624_PlaylistManager.ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename =
                    intent.getStringExtra(Audio374624_PlaylistManager.EXTRA_FILENAME);
            // With the extra absent the default 86400000 applies; createLoadIntent always supplies
            // 0.
            long maxAgeMillis
                    = intent.getLongExtra(Audio374624_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading so a cancel that arrives during the load wins over any result.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(Audio374624_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist changes only on success, so a failed load keeps the
                    // previous playlist available for expand and save.
                    Audio374624_PlaylistManager.currentPlaylist = playlist;
                    loadedIntent.putExtra(Audio374624_PlaylistManager.EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(Audio374624_PlaylistManager.EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }
            // Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING, letting receivers tell why nothing was loaded.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(Audio374624_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(Audio374624_PlaylistManager.EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(Audio374624_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
        }
        else if (Audio374624_PlaylistManager.ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist current = Audio374624_PlaylistManager.currentPlaylist;
            if (current != null)
            {
                final String id = current.id;
                // Each resource id defaults to 0 when its extra is missing, and all four must name
                // string arrays for getStringArray to succeed.
                int filesResId =
                        intent.getIntExtra(Audio374624_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Audio374624_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(Audio374624_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Audio374624_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Audio374624_PlaylistManager.EXTRA_FILENAME);
                // A null filename is not equal to the empty string, so saving can still be
                // requested; savePlaylist then records ERROR_SAVING.
                boolean save = ! "".equals(filename) && intent.getBooleanExtra(Audio374624_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist result = null;
                // A cancel that arrived before expansion starts stops the job here, before any
                // resources are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                }
                else if (current != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander starts from the current playlist's id, name and metadata,
                        // and the four arrays supply the new tracks.
                        expander = new Playlist.PlaylistExpander(current.id,
                                current.name);
                        if (expander != null)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] types = resources.getStringArray(trackTypesResId);
                            expander.description = current.description;
                            expander.artist = current.artist;
                            expander.genre = current.genre;
                            expander.cover = current.cover;

                            result = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // Checked after build because cancel can be called on the expander from the main
                // thread while tracks are being added.
                if ((expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (result != null)
                {
                    // AudioService hears of the result before the broadcast, and the static
                    // playlist is replaced before receivers are told.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if (result != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(Audio374624_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio374624_PlaylistManager.currentPlaylist = result;
                        expandedIntent.putExtra(Audio374624_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the expanded broadcast, so the final status becomes SAVED
                    // or ERROR_SAVING rather than EXPANDED.
                    if (save)
                    {
                        savePlaylist(result, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else
            {
                // No current playlist to extend, so the error carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (Audio374624_PlaylistManager.ACTION_SAVE.equals(action))
        {
            // SAVING is set here and again in savePlaylist; the filename extra may be null, which
            // savePlaylist treats as an error.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(Audio374624_PlaylistManager.EXTRA_FILENAME));
        }
        else if (Audio374624_PlaylistManager.ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * cancel takes effect while an earlier job is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (Audio374624_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The cancel intent is still handed to the superclass and queued; onHandleIntent
                // ignores it when it gets there.
                stopSelf();
            }
        }
        return (super.onStartCommand(intent, flags, startId));
    }

}
