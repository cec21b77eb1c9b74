/*
 * Plays the playlist shared through Audioplayer_1587751022_922a903596_PlaylistManager and shows a
 * track-info dialog for a chosen item. The base activity is configured by the constructor's
 * arguments, while the manager supplies the load intent and holds the current playlist. Resolve
 * results reach play through PlayResultListener. The track-info callbacks fill the info fields,
 * drop the cached dialog 2 and then show it, so onCreateDialog builds it from the new values.
 */
package com.welverio.syakirdaulay;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * The second audio player screen: its playlist comes from
 * Audioplayer_1587751022_922a903596_PlaylistManager.
 */
public class Audioplayer_1587751022_922a903596 extends AudioplayerActivity {
    /**
     * The name of the playlist file, passed to the base activity.
     */
    static final String FILENAME = "Audioplayer_1587751022_922a903596.playlist";

    /**
     * These values are read by onCreateDialog(2), and both info callbacks write every one of them
     * before calling showDialog(2).
     */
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
        // The four arrays are the per-track files, titles, descriptions and types, in the same
        // order PlaylistExpander.withTracks takes them.
        super(Audioplayer_1587751022_922a903596_PlaylistManager.class,
                Audioplayer_1587751022_922a903596_PlaylistManager.getActionPrefix(), FILENAME,
                R.string.Audioplayer_1587751022_922a903596_playlist_title,
                R.array.Audioplayer_1587751022_922a903596_files,
                R.array.Audioplayer_1587751022_922a903596_titles,
                R.array.Audioplayer_1587751022_922a903596_descriptions,
                R.array.Audioplayer_1587751022_922a903596_track_types);
    }

    private void playResult(AudioItem item, PlaylistResult result) {
        // The result is null when the fetch failed with code -1. statusMessage is already set by
        // then, because ResultRequest calls onMessage before onResult in the same main-thread
        // runnable.
        play(result, statusMessage);
    }

    @SuppressWarnings("deprecation")
    private void rebuildInfoDialog() {
        // A managed dialog is cached after its first creation. Removing it makes the next
        // showDialog(2) call onCreateDialog again; otherwise the previous track's texts would
        // reappear.
        removeDialog(2);
    }

    private void cancelTimeout() {
        // Removes the pending timeout runnable, so it cannot fire after the info has already
        // arrived.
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
        // The playlist is held by the manager rather than by this activity.
        return Audioplayer_1587751022_922a903596_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void makeCurrent(Playlist playlist) {
        Audioplayer_1587751022_922a903596_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    ResultRequest.ResultListener resultListener(AudioItem item) {
        return new PlayResultListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new ShowTrackInfoListener(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new ShowNoTrackInfo(this, item);
    }

    @Override
    Runnable trackInfoFailure() {
        return new ShowTrackInfoFailure(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only dialog 2 is built here; any other id, including 3, goes to the base activity.
        if (id != 2) return super.onCreateDialog(id);
        return infoDialog(R.string.info_path, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    static final class PlayResultListener implements ResultRequest.ResultListener {
        final Audioplayer_1587751022_922a903596 player;
        final AudioItem item;

        PlayResultListener(Audioplayer_1587751022_922a903596 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onResult(PlaylistResult playlistResult) {
            // The item captured at construction is passed along with the result.
            this.player.playResult(this.item, playlistResult);
        }

        @Override
        public final void onMessage(String message, int code) {
            // Only status codes -3 and -1 replace the status message. All other codes are ignored.
            if (code == -3 || code == -1) {
                // This stays in place until a later -3 or -1 message replaces it.
                this.player.statusMessage = message;
            }
        }
    }

    /**
     * Fills the info fields for the captured item. Artist, album and genre are blank when trackInfo
     * is null, and the comment is always cleared.
     */
    static final class ShowTrackInfoListener implements TrackInfoListener {
        final Audioplayer_1587751022_922a903596 player;
        final AudioItem item;

        ShowTrackInfoListener(Audioplayer_1587751022_922a903596 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Closes dialog 3 and stops the timeout before any field is touched.
            this.player.removeDialog(3);
            this.player.cancelTimeout();
            this.player.infoTitle = this.item.title;
            // If trackInfo is null, artist, album and genre become "". Otherwise they take the tag
            // values, which may themselves be null.
            if (trackInfo != null) {
                this.player.infoArtist = trackInfo.artist;
                this.player.infoAlbum = trackInfo.album;
                this.player.infoGenre = trackInfo.genre;
            } else {
                this.player.infoArtist = "";
                this.player.infoAlbum = "";
                this.player.infoGenre = "";
            }
            this.player.infoComment = "";
            this.player.infoPath = this.item.url;
            // This must come after the fields are set and before showDialog, so the rebuilt dialog
            // reads the new values.
            this.player.rebuildInfoDialog();
            // Every field is filled before showDialog(2) is called.
            this.player.trackInfoShown = true;
            this.player.releaseTagLookup();
            this.player.showDialog(2);
        }
    }

    /**
     * Shows the same info with only the title and path of the item. Artist, album, genre and
     * comment are always blank, and track metadata is never read.
     */
    static final class ShowNoTrackInfo implements Runnable {
        final Audioplayer_1587751022_922a903596 player;
        final AudioItem item;

        ShowNoTrackInfo(Audioplayer_1587751022_922a903596 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // The cleanup is the same as in ShowTrackInfoListener, except that the tag lookup is
            // released before the fields are filled; none of these steps reads the fields.
            this.player.removeDialog(3);
            this.player.cancelTimeout();
            this.player.releaseTagLookup();
            this.player.infoTitle = this.item.title;
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
            this.player.infoComment = "";
            this.player.infoPath = this.item.url;
            this.player.rebuildInfoDialog();
            this.player.trackInfoShown = true;
            this.player.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a toast. The info fields and dialog 2 are left as they were.
     */
    static final class ShowTrackInfoFailure implements Runnable {
        final Audioplayer_1587751022_922a903596 player;

        ShowTrackInfoFailure(Audioplayer_1587751022_922a903596 player) {
            this.player = player;
        }

        @Override
        public final void run() {
            this.player.removeDialog(3);
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
