package com.gardelio.kendang.dangdutkoplo;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the item KEY gets the
 * local file PATH, is pinned and marked DOWNLOADED, and the file is written again. The map
 * registered under the name is used when there is one, else the file is read (a missing file
 * starts empty). Answers SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. It is
 * started as a foreground service, so it shows a quiet notification while it works.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = AudioCacheUpdater.class.getName().hashCode();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.KEY");
        String path = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.PATH");
        String action;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException exception) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setLocalPath(key, path);
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
            action = "com.gardelio.kendang.dangdutkoplo.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException exception) {
            action = "com.gardelio.kendang.dangdutkoplo.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.gardelio.kendang.dangdutkoplo.extra.KEY", key);
        result.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PATH", path);
        result.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY",
                intent.getBooleanExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            result.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
