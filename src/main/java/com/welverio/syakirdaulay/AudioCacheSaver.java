package com.welverio.syakirdaulay;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to the app's file of that name, in the
 * foreground while it works, and tells AudioCacheService how it went. Also holds what the loader
 * and updater share with it.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.welverio.syakirdaulay.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.welverio.syakirdaulay.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.welverio.syakirdaulay.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes foreground at once, not when its turn comes.
        enterForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(filename);
        // With no map registered under the name there is nothing to save.
        String result = BROADCAST_CANCELLED;
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        stopForeground(true);
        broadcast(this, result, intent);
    }

    /**
     * Sends the action as a local broadcast with CATEGORY_DEFAULT, which AudioCacheService's filters
     * require, carrying every extra of the request.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Puts the service in the foreground with an ongoing notification on the "audio_cache"
     * channel, creating the channel if AudioCacheService has not.
     */
    static void enterForeground(Service service, int id) {
        NotificationManager manager = (NotificationManager)service.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null) {
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }
}
