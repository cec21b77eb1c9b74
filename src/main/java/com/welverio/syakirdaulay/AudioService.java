package com.welverio.syakirdaulay;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Started service that plays one URL at a time with MediaPlayer. The playlist managers hand it the
 * playlist they loaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public static final String ACTION_PLAY = "com.welverio.syakirdaulay.AudioService.action.PLAY";
    public static final String EXTRA_URL = "com.welverio.syakirdaulay.AudioService.extra.URL";

    /**
     * The playlist last handed over by a playlist manager, shared by every instance.
     */
    static volatile Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_URL));
        }
        return START_NOT_STICKY;
    }

    /**
     * A new request replaces the one playing; playback starts once the player is prepared.
     */
    private void play(String url) {
        release();
        if (url == null || url.length() == 0) return;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
