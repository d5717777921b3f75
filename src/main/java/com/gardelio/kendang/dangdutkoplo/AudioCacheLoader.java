/*
 * Loads one saved audio cache file on the IntentService's worker thread. It reads the file into an
 * AudioCacheMap, registers it through AudioCacheService.putCache under its file name, and answers
 * with a local broadcast whose action is LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.gardelio.kendang.dangdutkoplo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache file into a new {@link AudioCacheMap}, registers it with
 * {@link AudioCacheService#putCache} under the file name and answers LOADED, FILE_NOT_FOUND or
 * ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME");
        String action;
        try {
            // putCache runs only after read returns, so a missing or unparsable file registers
            // nothing.
            AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
            action = "com.gardelio.kendang.dangdutkoplo.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException exception) {
            action = "com.gardelio.kendang.dangdutkoplo.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException exception) {
            action = "com.gardelio.kendang.dangdutkoplo.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        // With this category set, only receivers whose filters list CATEGORY_DEFAULT match the
        // reply.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FILENAME", filename);
        // The flag is echoed as sent, false when the request had none.
        result.putExtra("com.gardelio.kendang.dangdutkoplo.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.gardelio.kendang.dangdutkoplo.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
