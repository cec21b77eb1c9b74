package com.welverio.syakirdaulay;

import android.app.Dialog;
import android.content.Intent;

/**
 * The first audio player screen (the launcher): its playlist comes from
 * Audioplayer_1587751021_3a4e84c713_PlaylistManager.
 */
public class Audioplayer_1587751021_3a4e84c713 extends AudioplayerActivity {
    static final String FILENAME = "Audioplayer_1587751021_3a4e84c713.playlist";

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean trackInfoShown;
    /** The message of the last resolve that failed. */
    String errorMessage;

    public Audioplayer_1587751021_3a4e84c713() {
        super(Audioplayer_1587751021_3a4e84c713_PlaylistManager.class,
                Audioplayer_1587751021_3a4e84c713_PlaylistManager.getActionPrefix(), FILENAME,
                R.string.Audioplayer_1587751021_3a4e84c713_playlist_title,
                R.array.Audioplayer_1587751021_3a4e84c713_files,
                R.array.Audioplayer_1587751021_3a4e84c713_titles,
                R.array.Audioplayer_1587751021_3a4e84c713_descriptions,
                R.array.Audioplayer_1587751021_3a4e84c713_track_types);
    }

    static void access$2900(Audioplayer_1587751021_3a4e84c713 activity, AudioItem item, PlaylistResult result) {
        activity.playResult(item, result);
    }

    static void access$4300(Audioplayer_1587751021_3a4e84c713 activity) {
        activity.rebuildInfoDialog();
    }

    static void access$4500(Audioplayer_1587751021_3a4e84c713 activity) {
        activity.cancelTimeout();
    }

    static void access$4700(Audioplayer_1587751021_3a4e84c713 activity) {
        activity.releaseTagLookup();
    }

    private void playResult(AudioItem item, PlaylistResult result) {
        play(result, errorMessage);
    }

    @SuppressWarnings("deprecation")
    private void rebuildInfoDialog() {
        removeDialog(2);
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeout);
    }

    private void releaseTagLookup() {
        tagLookup = null;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1587751021_3a4e84c713_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1587751021_3a4e84c713_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void makeCurrent(Playlist playlist) {
        Audioplayer_1587751021_3a4e84c713_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultRequest.ResultListener resultListener(AudioItem item) {
        return new Audioplayer_1587751021_3a4e84c713$16(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1587751021_3a4e84c713$17(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1587751021_3a4e84c713$18(this, item);
    }

    @Override
    Runnable trackInfoFailure() {
        return new Audioplayer_1587751021_3a4e84c713$19(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 2) return super.onCreateDialog(id);
        return infoDialog(R.string.info_url, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
    }
}
