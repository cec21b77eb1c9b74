/*
 * Loads a saved audio cache map off the main thread when started with a filename extra. It
 * resolves the name to the app's private file, parses it with the default cache size as capacity,
 * and registers the result with AudioCacheService under the same name. Each request ends in one
 * local broadcast (loaded, file not found or error), sent through AudioCacheSaver.broadcast, which
 * copies the request's extras.
 */
package com.welverio.syakirdaulay;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into an audio cache map, registers it with AudioCacheService under
 * that name, and tells the service how it went.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.welverio.syakirdaulay.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.welverio.syakirdaulay.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.welverio.syakirdaulay.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        // Stays FILE_NOT_FOUND when the file is missing, and registerCache is then never called.
        String result = BROADCAST_FILE_NOT_FOUND;
        if (file.exists()) {
            try {
                AudioCacheService.registerCache(filename,
                        AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize()));
                result = BROADCAST_LOADED;
            } catch (IOException | RuntimeException e) {
                // RuntimeException: a damaged line
                e.printStackTrace();
                // A file that fails to read or parse leaves no map registered under the name.
                result = BROADCAST_ERROR;
            }
        }
        AudioCacheSaver.broadcast(this, result, intent);
    }
}
