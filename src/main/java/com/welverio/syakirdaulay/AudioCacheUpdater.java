package com.welverio.syakirdaulay;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY downloaded in the audio cache map of AUDIO_CACHE_FILENAME, a cache file that was not
 * current when its download finished, and saves that file; in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.welverio.syakirdaulay.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.welverio.syakirdaulay.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.welverio.syakirdaulay.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.welverio.syakirdaulay.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes foreground at once, not when its turn comes.
        AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        // A request with nothing to update is called off.
        String result = BROADCAST_CANCELLED;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && filename != null
                && filename.length() > 0 && key != null && key.length() > 0) {
            File file = getFileStreamPath(filename);
            int capacity = AudioCacheService.getDefaultCacheSize();
            try {
                // A registered map is updated in place, so it stays in step with its file.
                AudioCacheMap map = AudioCacheService.findCache(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.read(file, capacity) : new AudioCacheMap(capacity, null);
                }
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(file);
                result = BROADCAST_SAVED;
            } catch (IOException | RuntimeException e) {
                // RuntimeException: a damaged line in the file
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        stopForeground(true);
        AudioCacheSaver.broadcast(this, result, intent);
    }
}
