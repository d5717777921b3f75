package com.gardelio.kendang.dangdutkoplo;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with {@link AudioCacheService#putCache} under FILENAME to that file
 * and answers SAVED, CANCELLED (no map is registered under the name) or ERROR. It is started as a
 * foreground service, so it shows a quiet notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = AudioCacheSaver.class.getName().hashCode();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /** Each startForegroundService must be answered by startForeground: a quiet notification. */
    static void startInForeground(Service service, int notificationId) {
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache").
                setContentTitle(service.getString(R.string.audio_manager_notification_channel)).
                setSmallIcon(android.R.drawable.stat_notify_sync).
                build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action;
        if (map == null) {
            action = "com.gardelio.kendang.dangdutkoplo.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                map.write(this, filename);
                action = "com.gardelio.kendang.dangdutkoplo.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException exception) {
                action = "com.gardelio.kendang.dangdutkoplo.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
