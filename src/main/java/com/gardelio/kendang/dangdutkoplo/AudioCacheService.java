/*
 * Keeps the in-memory table of cached audio items for one named cache file and drives the
 * background services that fill and persist it. enqueueDownload starts FileDownloader under a
 * foreground notification. startSaving publishes the table in a static registry keyed by file name
 * before starting AudioCacheSaver, and tables loaded by AudioCacheLoader are read back from that
 * registry. Worker results arrive as local broadcasts at four inner receivers, which update item
 * state, the pending-URI set and the active-download count, then re-announce them as AudioCache
 * broadcasts. When the active count falls to zero, the table is saved if it changed and the
 * foreground notification is removed. onCreate must run first, since it sets up the broadcast
 * manager, notification channel and receivers the other methods rely on.
 */
package com.gardelio.kendang.dangdutkoplo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through the ServiceBinder returned by onBind, while started
 * clients use the intent actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles the end of a save started by startSaving. Broadcasts for any file other than
     * saveFileName are ignored, so only one save is tracked at a time. Each outcome clears
     * saveFileName, letting startSaving accept that name again, and then starts a queued load if
     * there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardelio.kendang.dangdutkoplo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME");
                if ((filename != null) && filename.equals(saveFileName)) {
                    // Recording the save time is what makes hasUnsavedChanges false. With
                    // lastActivityTime at 1000 and this set to 1500, the check 1000 > 1500 fails
                    // until a later status change moves lastActivityTime past 1500.
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.gardelio.kendang.dangdutkoplo.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    saveFileName = "";
                    // The queued load starts only once the save has ended, and its name is then
                    // cleared.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.gardelio.kendang.dangdutkoplo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME");
                if ((filename != null) && filename.equals(saveFileName)) {
                    // A cancelled save leaves lastSavedTime unchanged, so the table still counts
                    // as unsaved and a later saveCurrentCache will try again.
                    broadcastCancelled(filename);
                    saveFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.gardelio.kendang.dangdutkoplo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME");
                if ((filename != null) && filename.equals(saveFileName)) {
                    // An error likewise leaves lastSavedTime alone. The generic error broadcast
                    // carries an empty FILE extra.
                    broadcastError();
                    saveFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of two kinds of load. Ordinary loads come from startLoading and are tracked
     * by loaderFileName. Merge loads come from mergeAndDeleteCache; they do not set loaderFileName
     * and are recognised by the MERGE_AND_DELETE extra instead.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardelio.kendang.dangdutkoplo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean merge = intent.getBooleanExtra("com.gardelio.kendang.dangdutkoplo.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // mergeCache returns false for the current file or for a name missing from
                        // the registry, and in that case nothing is broadcast.
                        if (mergeCache(filename)) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if it is still for the current file. If the
                        // current file changed while the load ran, the result is dropped and only
                        // loaderFileName is cleared.
                        if (filename.equals(currentFileName)) {
                            // With merge set to true, selectCache hands the in-memory table to the
                            // loaded table's mergeFrom, so items changed before the load finished
                            // are kept. loaderFileName still names this file at this point, so a
                            // startLoading call made inside selectCache for the same name returns
                            // early; loaderFileName is cleared only afterwards.
                            selectCache(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // Loading counts as activity, so hasUnsavedChanges becomes true and
                            // the next save point writes the selected table.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loaderFileName = "";
                        } else if (filename.equals(loaderFileName)) {
                            loaderFileName = "";
                        }
                    }
                }
            } else if ("com.gardelio.kendang.dangdutkoplo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME");
                if ((filename != null) && filename.equals(loaderFileName)) {
                    broadcastCancelled(filename);
                    loaderFileName = "";
                }
            } else if ("com.gardelio.kendang.dangdutkoplo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.gardelio.kendang.dangdutkoplo.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // A merge source that does not exist is remembered in preferences, so
                    // mergeAndDeleteCache will not try that file again.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            } else if ("com.gardelio.kendang.dangdutkoplo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.gardelio.kendang.dangdutkoplo.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast and without flagging the
                // file, so a later mergeAndDeleteCache may retry it.
                if (!merge) {
                    if ((filename != null) && filename.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads into cache files other than
     * the current one. A SAVED result is re-broadcast as DOWNLOADED in every case. The pending set
     * and the download count change only for URIs this service still lists as pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardelio.kendang.dangdutkoplo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // The autoplay PendingIntent is fired here. If it has been cancelled, send
                        // throws CanceledException, which is swallowed so the bookkeeping below
                        // still runs.
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException exception) {
                            }
                        }
                    }
                    // Only downloads listed as pending here adjust the count; all others are just
                    // re-broadcast.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // The set is dropped once it is empty, which is why isPending treats a
                            // null set as empty and addPendingDownload recreates it.
                            if ((pendingDownloads.size() == 0)) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // The count is decremented with a floor of zero. Two enqueued downloads
                        // give 2; the first result leaves 1; the second reaches 0. At zero, the
                        // table is saved if it changed and stopForeground(true) removes the
                        // notification.
                        activeDownloads -= 1;
                        if ((activeDownloads <= 0)) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.gardelio.kendang.dangdutkoplo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.KEY");
                // Cancel and error results for URIs not pending here are ignored entirely, with no
                // broadcast.
                if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if ((pendingDownloads.size() == 0)) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads -= 1;
                    if ((activeDownloads <= 0)) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.gardelio.kendang.dangdutkoplo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if ((pendingDownloads.size() == 0)) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads -= 1;
                    if ((activeDownloads <= 0)) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles progress and results from FileDownloader. The AUDIO_CACHE_FILENAME extra, which
     * enqueueDownload sets to the file that was current at that time, tells whether the download
     * belongs to the current table. Events for other files are still handled when the current
     * table holds an item for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is false when the extra is missing, so such events are handled only if the
            // URI is already in the table.
            boolean isCurrent = ((cacheFile != null) && cacheFile.equals(currentFileName));
            if ("com.gardelio.kendang.dangdutkoplo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.TO_PATH");
                    // DOWNLOADING also adds the URI to the pending set; the set ignores a
                    // duplicate of the entry that enqueueDownload already added.
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.gardelio.kendang.dangdutkoplo.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.gardelio.kendang.dangdutkoplo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // The state update needs the download to be current or its URI to be in the
                    // table. The forwarding to the updater further down is decided separately.
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.TO_PATH");
                        // A finished download is pinned before its state becomes DOWNLOADED. The
                        // state change reaches statusListener, which marks the table as changed.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException exception) {
                                }
                            }
                        }
                        // This must be decided before the URI leaves the pending set. Once it is
                        // removed, isPending returns false, and the count would never drop for a
                        // download that is not current.
                        boolean doDecrement = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if ((pendingDownloads.size() == 0)) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (doDecrement) {
                            activeDownloads -= 1;
                            if ((activeDownloads <= 0)) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads started for another cache file are passed to AudioCacheUpdater
                    // whether or not the current table had the URI, so that file's saved table
                    // records the new path.
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.TO_PATH");
                        // Cache file, URI and path must all be non-empty; otherwise nothing is
                        // forwarded.
                        if ((cacheFile != null) && !cacheFile.isEmpty() && (fromUri != null) && !fromUri.isEmpty() && (toPath != null) && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.gardelio.kendang.dangdutkoplo.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All incoming extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied first. The cache file, key and path are then set under
                                // the extra names the updater reads.
                                Bundle data = intent.getExtras();
                                updaterIntent.putExtras(data);
                            }
                            updaterIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updaterIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.gardelio.kendang.dangdutkoplo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || cacheMap.hasItem(fromUri))) {
                    // Missing byte counts default to 0.
                    long progressBytes = intent.getLongExtra("com.gardelio.kendang.dangdutkoplo.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.gardelio.kendang.dangdutkoplo.extra.TOTAL_BYTES", 0L);
                    String fileName = "";
                    String toPath = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.TO_PATH");
                    if (toPath != null) {
                        fileName = getFileName(toPath);
                    }
                    // The shared builder is changed in place and posted under the same id as the
                    // foreground notification, replacing it. Values set here stay on the builder;
                    // enqueueDownload later resets the text but not the bar. Both counts are cast
                    // to int, which keeps them exact only below 2^31 bytes. For example, 1,250,000
                    // of 5,000,000 shows a bar 25 percent full.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification = builder.
                            setContentText(fileName).
                            setProgress((int) totalBytes, (int) progressBytes, false).
                            build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.gardelio.kendang.dangdutkoplo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || cacheMap.hasItem(fromUri))) {
                    // A cancel counts down like a finish, but nothing is broadcast and the item is
                    // not pinned.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if ((pendingDownloads.size() == 0)) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if ((activeDownloads <= 0)) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.gardelio.kendang.dangdutkoplo.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || cacheMap.hasItem(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    // When a message is present, the ERROR broadcast carries its text in the FILE
                    // extra. Without one, broadcastError sends an empty FILE extra. In either case
                    // the count below drops for current or pending downloads.
                    String errorMessage = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.gardelio.kendang.dangdutkoplo.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if ((pendingDownloads.size() == 0)) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if ((activeDownloads <= 0)) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the cache file the current table belongs to; empty until changeCurrentFile or a load
     * selects one. It is stamped on each download so that results can be matched back to this
     * table.
     */
    private String currentFileName = "";
    /**
     * Number of downloads started by enqueueDownload and not yet finished, cancelled or failed;
     * the foreground notification stays up while it is above zero.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. The field is null rather than empty when there are none.
     */
    private Set<String> pendingDownloads;
    /**
     * Last time an item changed state or a table was loaded; hasUnsavedChanges compares it with
     * lastSavedTime.
     */
    private long lastActivityTime;
    /**
     * Time the saver last reported SAVED for saveFileName.
     */
    private long lastSavedTime;
    /**
     * File of the ordinary load in progress, or empty; startLoading skips a second request for the
     * same name.
     */
    private String loaderFileName;
    /**
     * Load to start once the current save ends. It is cleared when started, or when that file
     * finishes loading.
     */
    private String queuedFileName = "";
    /**
     * File whose save is in progress, or empty; startSaving will not start a second save of it.
     */
    private String saveFileName;
    /**
     * Static registry of tables by file name. It is shared beyond this instance, outlives the
     * service within the process, and is created lazily by putCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheListener listener;

    /**
     * Receives AudioCacheMap's own delete results and turns them into DELETED or ERROR broadcasts.
     * It is declared before cacheMap because field initialisers run in textual order and the map's
     * constructor receives it.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The current table. Its listener cannot be set here, because statusListener is initialised
     * after it; onCreate and selectCache attach the listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Attached to the current table. Each state change marks the table dirty by moving
     * lastActivityTime, broadcasts STATUS_CHANGE with the enum name of the state and the URI, and
     * forwards the change to listener when one is set.
     */
    private AudioCacheListener statusListener = new AudioCacheListener() {

        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            lastActivityTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.gardelio.kendang.dangdutkoplo.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.STATUS", state.name());
            statusIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(statusIntent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    };

    /**
     * Set in onCreate. Every outgoing AudioCache broadcast and every incoming worker result passes
     * through this in-process broadcaster.
     */
    LocalBroadcastManager localBroadcastManager;

    public AudioCacheService() {
    }

    /**
     * A null cache removes the entry instead of storing null, which ConcurrentHashMap rejects.
     * Null or empty names are ignored for the same reason.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if ((filename == null) || (filename.length() <= 0)) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) return;
        if (cache != null) {
            cacheMaps.put(filename, cache);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before the registry exists, or for a name that was never
     * put.
     */
    public static AudioCacheMap getCache(String filename) {
        if ((filename == null) || (filename.length() <= 0)) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Saves the current table under currentFileName only when it changed since the last completed
     * save. startSaving also skips an empty name or a save already running for that name.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Stores a notfound_ flag for the file name in the private preferences named after this class;
     * mergeAndDeleteCache reads the same key. apply writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() <= 0)) return;
        SharedPreferences sharedPrefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                String key = "notfound_" + filename;
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    /**
     * The saver intent carries only the file name, so the table is first published in the registry
     * under that name. saveFileName is set before the start, so a second request for the same file
     * returns early until the saver reports back.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if ((filename == null) || (filename.length() <= 0) || (cache == null) || filename.equals(saveFileName)) return;
        Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        putCache(filename, cache);
        saverIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME", filename);
        saveFileName = filename;
        ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
    }

    /**
     * Makes the registry's table for filename current. If none is registered, a fresh table is
     * registered and a load is started to fill it. Otherwise the registered table takes over the
     * callbacks and, when merge is true, receives the previous table through mergeFrom.
     * currentFileName changes in both cases, even while the load is still running.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.listener = statusListener;
            putCache(filename, cacheMap);
            startLoading(filename);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.listener = statusListener;
            if (merge && (cacheMap != null) && (cache != cacheMap)) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        currentFileName = filename;
    }

    /**
     * Equal times count as saved. Both fields start at 0, so a new service reports no changes
     * until some item changes.
     */
    private boolean hasUnsavedChanges() {
        return (lastActivityTime > lastSavedTime);
    }

    /**
     * Folds a table loaded in merge mode into the current one. It returns false for an empty name,
     * for the current file, or for a name not in the registry. Otherwise the loaded table takes
     * the callbacks, receives the current table through mergeFrom, becomes current and is
     * registered under currentFileName. Its own file is then deleted, flagged as not found and
     * dropped from the registry, and the method returns true.
     */
    boolean mergeCache(String filename) {
        if ((filename == null) || (filename.length() <= 0) || filename.equals(currentFileName)) return false;
        AudioCacheMap cache = getCache(filename);
        if (cache == null) return false;
        if (cache != null) {
            cache.deleteCallback = deleteCallback;
            cache.listener = statusListener;
            if ((cache != cacheMap) && (cacheMap != null)) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
            putCache(currentFileName, cacheMap);
        }
        // getFileStreamPath resolves the name inside the app's private files directory. The delete
        // then runs as an asynchronous FileDeleteTask.
        File file = getFileStreamPath(filename);
        final String cacheMapPath = file.getAbsolutePath();
        if (file.exists()) {
            FileDeleteTask.FileDeleteCallback fileDeleteCallback = new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleteResult(boolean success) {
                    // The result of deleting the merged cache file is ignored
                }
            };
            FileDeleteTask deleteCache = new FileDeleteTask(fileDeleteCallback);
            deleteCache.execute(cacheMapPath);
        }
        // The flag is set even when the file was already absent, so mergeAndDeleteCache skips this
        // name from now on.
        markNotFound(this, filename);
        if (cacheMaps != null) {
            cacheMaps.remove(filename);
        }
        return true;
    }

    /**
     * Created once and reused, so every foreground and progress notification shares the same
     * builder. The channel ID must match the channel created in onCreate, and setOnlyAlertOnce
     * keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final String NOTIFICATION_CHANNEL_ID = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID).
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the text after the last '/', or after the last backslash only when there is no '/'.
     * For example, "/a/b/song.mp3" gives "song.mp3", a name with no separator comes back
     * unchanged, and null gives an empty string.
     */
    static String getFileName(String pathString) {
        if (pathString == null) return "";
        int pos = pathString.lastIndexOf('/');
        if (pos < 0) {
            pos = pathString.lastIndexOf('\\');
        }
        if (pos >= 0) {
            pathString = pathString.substring(pos + 1);
        }
        return pathString;
    }

    /**
     * Always saves the current table; the given name only decides the name under which it is
     * registered and saved.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * ArraySet keeps one entry per URI, so adding the same URI twice is harmless.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Generic error with an empty FILE extra, used when no URI or message is available.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.gardelio.kendang.dangdutkoplo.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Ignores empty names and a load already running for the same file, and clears the queued name
     * when it is the one now loading. The result arrives at AudioCacheLoaderReceiver; the loader
     * is started with startService, not as a foreground service.
     */
    final void startLoading(String filename) {
        if ((filename == null) || (filename.length() <= 0) || filename.equals(loaderFileName)) return;
        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME", filename);
        loaderFileName = filename;
        startService(loaderIntent);
        if (filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * This setter and the other table setters do nothing after onDestroy has cleared the table.
     */
    public final void setProgress(String src, int progress) {
        if (cacheMap == null) return;
        cacheMap.setProgress(src, progress);
    }

    public final void setStatus(String src, CacheItem.CacheState status) {
        if (cacheMap == null) return;
        cacheMap.setState(src, status);
    }

    /**
     * Announces a finished download with its source URI and local path. It is sent both for
     * current-table downloads and for updater results.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.gardelio.kendang.dangdutkoplo.AudioCache.broadcast.DOWNLOADED");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadIntent);
    }

    public final void setItemPinned(String src, boolean pinned) {
        if (cacheMap == null) return;
        cacheMap.setPinned(src, pinned);
    }

    /**
     * Returns true when the URI is already pending, when a downloaded copy still exists on disk
     * (the item becomes READY and ALREADY_IN_CACHE is broadcast), or when a download was started.
     * Returns false, changing nothing, when there is no table, the URI is empty, or
     * NetworkUtils.isWifiAvailable returns false.
     */
    public final boolean enqueueDownload(String audioSrc, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        if (isPending(audioSrc)) return true;
        if ((cacheMap != null) && (audioSrc != null) && (audioSrc.length() > 0)) {
            // A downloaded item whose file has disappeared falls through and is downloaded again.
            if (!overwrite && cacheMap.isDownloaded(audioSrc)) {
                String localPath = cacheMap.getLocalPath(audioSrc);
                if (new File(localPath).exists()) {
                    cacheMap.setState(audioSrc, CacheItem.CacheState.READY);
                    Intent readyIntent = new Intent();
                    readyIntent.setAction("com.gardelio.kendang.dangdutkoplo.AudioCache.broadcast.ALREADY_IN_CACHE");
                    readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    readyIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI", audioSrc);
                    readyIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TO_PATH", localPath);
                    localBroadcastManager.sendBroadcast(readyIntent);
                    return true;
                }
            }
            if (NetworkUtils.isWifiAvailable()) {
                cacheMap.setState(audioSrc, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getCacheDir());
                dir.mkdirs();
                String localPath = cacheMap.generatePath(audioSrc);
                // The generated path is stored in the table before the download starts, and the
                // intent reads it back from the table.
                cacheMap.setLocalPath(audioSrc, localPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI", audioSrc);
                downloadIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TO_PATH", cacheMap.getLocalPath(audioSrc));
                downloadIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY", autoPlay);
                // The current file name travels with the download and comes back in every
                // FileDownloader broadcast, where it decides isCurrent.
                downloadIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only bypasses the in-cache shortcut above; the downloader
                // itself always receives false.
                downloadIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimes = new ArrayList<>();
                unacceptableMimes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.gardelio.kendang.dangdutkoplo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
                Notification notification = getNotificationBuilder().
                        setContentText("").
                        build();
                // The count goes up before startForeground and the download start, and the
                // terminal broadcast for this URI brings it back down.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                addPendingDownload(audioSrc);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.gardelio.kendang.dangdutkoplo.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Starts a merge-mode load of another cache file unless it is the current file or preferences
     * flag it as not found. The loader's LOADED result runs mergeCache, and FILE_NOT_FOUND sets
     * the flag.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() <= 0) return;
        boolean notFound;
        if (filename.length() > 0) {
            SharedPreferences sharedPrefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (sharedPrefs != null) {
                String key = "notfound_" + filename;
                notFound = sharedPrefs.getBoolean(key, false);
                if (notFound) return;
            }
        }
        if (filename.equals(currentFileName)) return;
        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME", filename);
        loaderIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.MERGE_AND_DELETE", true);
        startService(loaderIntent);
    }

    /**
     * Error broadcast carrying the text in ERROR_MESSAGE and the URI in FILE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.gardelio.kendang.dangdutkoplo.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Switching away from a named file registers and saves the current table under the old name,
     * then selects the new file without merging. When no file was named yet, the unnamed table is
     * offered to the new file's registered table through a merging select. Without a table, the
     * new file is selected without merging. Passing the same name returns at once.
     */
    public final void changeCurrentFile(String filename) {
        if (filename.length() <= 0) return;
        if (cacheMap != null) {
            if (filename.equals(currentFileName)) return;
            if ((currentFileName != null) && (currentFileName.length() > 0)) {
                putCache(currentFileName, cacheMap);
                // saveCache uses the current table, so it must run before selectCache replaces
                // cacheMap.
                saveCache(currentFileName);
            } else {
                selectCache(filename, true);
                return;
            }
        }
        selectCache(filename, false);
    }

    /**
     * A null set or a null URI counts as not pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadAudio(String audioSrc) {
        return enqueueDownload(audioSrc, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, and nothing changes here. The downloader's
     * later CANCELLED broadcast sets the state and lowers the count.
     */
    public final void cancelDownload(String audioSrc) {
        if (cacheMap == null) return;
        if ((audioSrc == null) || (audioSrc.length() <= 0)) return;
        CacheItem.CacheState status = cacheMap.getState(audioSrc);
        if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
            Intent cancelIntent = new Intent("com.gardelio.kendang.dangdutkoplo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI", audioSrc);
            cancelIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelIntent);
        }
    }

    /**
     * Returns false without a map, a URI or a downloaded item. Returns true when
     * deletion started or nothing was on disk. The item is unpinned and set to READY once the file
     * is gone.
     */
    public final boolean deleteAudio(final String audioSrc) {
        if (cacheMap == null) return false;
        if ((audioSrc == null) || (audioSrc.length() <= 0)) return false;
        if (!cacheMap.isDownloaded(audioSrc)) return false;
        final String localPath = cacheMap.getLocalPath(audioSrc);
        // A downloaded item with no stored path returns true, and its pin and state stay as they
        // are.
        if ((localPath == null) || (localPath.length() <= 0)) return true;
        File file = new File(localPath);
        if (file.exists()) {
            FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleteResult(boolean success) {
                    if (success) {
                        // onDestroy drops the map while a delete may still be running.
                        if (cacheMap != null) {
                            cacheMap.setPinned(audioSrc, false);
                            cacheMap.setState(audioSrc, CacheItem.CacheState.READY);
                        }
                        broadcastDeleted(audioSrc, localPath);
                    } else {
                        broadcastErrorMessage(audioSrc, getString(R.string.unable_to_delete_file, localPath));
                    }
                }
            };
            FileDeleteTask deleteCache = new FileDeleteTask(callback);
            deleteCache.execute(localPath);
        } else {
            cacheMap.setPinned(audioSrc, false);
            cacheMap.setState(audioSrc, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no table.
     */
    public final CacheItem getItem(String src) {
        if (cacheMap != null) {
            return cacheMap.getItem(src);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String src) {
        if (cacheMap != null) {
            return cacheMap.hasItem(src);
        } else {
            return false;
        }
    }

    public final boolean isDownloaded(String audioSrc) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(audioSrc);
        } else {
            return false;
        }
    }

    /**
     * Returns an empty string when there is no table.
     */
    public final String getLocalPath(String audioSrc) {
        if (cacheMap != null) {
            return cacheMap.getLocalPath(audioSrc);
        } else {
            return "";
        }
    }

    /**
     * Sent after an ordinary load for the current file or after a successful merge.
     */
    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.gardelio.kendang.dangdutkoplo.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.gardelio.kendang.dangdutkoplo.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkUtils is initialised here so it is ready before any enqueueDownload queries it.
        NetworkUtils.init(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward; this ID matches the one used by
        // getNotificationBuilder. The channel has low importance, is hidden on the lock screen,
        // and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "audio_cache";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The table may be missing or equal to AudioCacheMap.EMPTY; in either case a fresh table
        // replaces it so the setters have something to change.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // statusListener is attached here because its field is initialised after cacheMap.
        cacheMap.listener = statusListener;

        // Each receiver is registered only if it is not already present. All of them use the local
        // broadcast manager, so only in-process broadcasts arrive.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gardelio.kendang.dangdutkoplo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gardelio.kendang.dangdutkoplo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // saveFileName and loaderFileName have no initialiser, so they start as null and
                // are set to empty here when their receivers are registered.
                saveFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gardelio.kendang.dangdutkoplo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gardelio.kendang.dangdutkoplo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first so that no worker result can touch the table while it is
        // torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saving must come before the table is cleared. startSaving registers the table by name,
        // so the saver can still reach it after cacheMap becomes null.
        saveCurrentCache();
        if (cacheMap != null) {
            // Detaching the callbacks stops a table kept in the registry from calling back into a
            // destroyed service.
            cacheMap.listener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start intents need a non-null action. START and SET_ITEM only start the service.
        String action = intent.getAction();
        if (action.equals("com.gardelio.kendang.dangdutkoplo.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.gardelio.kendang.dangdutkoplo.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME");
            // An empty FILENAME falls back to currentFileName; if both are empty, startSaving
            // ignores the request.
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.gardelio.kendang.dangdutkoplo.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when nothing changed since the last completed save;
            // without it, the table is saved regardless.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.gardelio.kendang.dangdutkoplo.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                filename = currentFileName;
            }
            // The loaded table becomes current only if this name is still current when LOADED
            // arrives.
            startLoading(filename);
        } else if (action.equals("com.gardelio.kendang.dangdutkoplo.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.gardelio.kendang.dangdutkoplo.AudioCache.action.DOWNLOAD")) {
            final String audioSrc = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.gardelio.kendang.dangdutkoplo.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY_INTENT");
            enqueueDownload(audioSrc, overwrite, autoPlay, autoplayIntent);
        } else if (action.equals("com.gardelio.kendang.dangdutkoplo.AudioCache.action.DELETE")) {
            String audioSrc = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI");
            deleteAudio(audioSrc);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }
}
