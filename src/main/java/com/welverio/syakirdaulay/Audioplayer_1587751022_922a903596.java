package com.welverio.syakirdaulay;

import android.app.Dialog;
import android.content.Intent;

/**
 * The second audio player screen: its playlist comes from
 * Audioplayer_1587751022_922a903596_PlaylistManager.
 */
public class Audioplayer_1587751022_922a903596 extends AudioplayerActivity {
    static final String FILENAME = "Audioplayer_1587751022_922a903596.playlist";

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean trackInfoShown;
    /** The status message of the last resolve that failed. */
    String statusMessage;

    public Audioplayer_1587751022_922a903596() {
        super(Audioplayer_1587751022_922a903596_PlaylistManager.class,
                Audioplayer_1587751022_922a903596_PlaylistManager.getActionPrefix(), FILENAME,
                R.string.Audioplayer_1587751022_922a903596_playlist_title,
                R.array.Audioplayer_1587751022_922a903596_files,
                R.array.Audioplayer_1587751022_922a903596_titles,
                R.array.Audioplayer_1587751022_922a903596_descriptions,
                R.array.Audioplayer_1587751022_922a903596_track_types);
    }

    static void access$2900(Audioplayer_1587751022_922a903596 activity, AudioItem item, PlaylistResult result) {
        activity.playResult(item, result);
    }

    static void access$4300(Audioplayer_1587751022_922a903596 activity) {
        activity.rebuildInfoDialog();
    }

    static void access$4500(Audioplayer_1587751022_922a903596 activity) {
        activity.cancelTimeout();
    }

    static void access$4700(Audioplayer_1587751022_922a903596 activity) {
        activity.releaseTagLookup();
    }

    private void playResult(AudioItem item, PlaylistResult result) {
        play(result, statusMessage);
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
        return Audioplayer_1587751022_922a903596_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1587751022_922a903596_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void makeCurrent(Playlist playlist) {
        Audioplayer_1587751022_922a903596_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    ResultRequest.ResultListener resultListener(AudioItem item) {
        return new Audioplayer_1587751022_922a903596$16(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1587751022_922a903596$17(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1587751022_922a903596$18(this, item);
    }

    @Override
    Runnable trackInfoFailure() {
        return new Audioplayer_1587751022_922a903596$19(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 2) return super.onCreateDialog(id);
        return infoDialog(R.string.info_path, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }
}
