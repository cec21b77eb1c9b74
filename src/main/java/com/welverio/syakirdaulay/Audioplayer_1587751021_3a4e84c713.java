/*
 * The launcher screen ties AudioplayerActivity to its own playlist manager, file and resource
 * arrays, and supplies the listeners that turn a resolve result or a tag lookup into UI. Resolve
 * failures record a message through onMessage, and play shows that message when a result has no
 * entries. The info flow fills the info fields, drops the cached dialog 2 so onCreateDialog
 * rebuilds it from them, and then shows it. The time-out or a failed lookup runs
 * ShowTrackInfoFailure instead.
 */
package com.welverio.syakirdaulay;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * The first audio player screen (the launcher): its playlist comes from
 * Audioplayer_1587751021_3a4e84c713_PlaylistManager.
 */
public class Audioplayer_1587751021_3a4e84c713 extends AudioplayerActivity {
    /**
     * The playlist manager loads the playlist from this file, and EXPAND saves to the same file.
     */
    static final String FILENAME = "Audioplayer_1587751021_3a4e84c713.playlist";

    /**
     * These are the values onCreateDialog(2) reads, set just before the dialog is rebuilt.
     */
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
        // The arrays go in the order files, titles, descriptions, track types, which expand reads
        // as arrays[0] to arrays[3].
        super(Audioplayer_1587751021_3a4e84c713_PlaylistManager.class,
                Audioplayer_1587751021_3a4e84c713_PlaylistManager.getActionPrefix(), FILENAME,
                R.string.Audioplayer_1587751021_3a4e84c713_playlist_title,
                R.array.Audioplayer_1587751021_3a4e84c713_files,
                R.array.Audioplayer_1587751021_3a4e84c713_titles,
                R.array.Audioplayer_1587751021_3a4e84c713_descriptions,
                R.array.Audioplayer_1587751021_3a4e84c713_track_types);
    }

    private void playResult(AudioItem item, PlaylistResult result) {
        // errorMessage holds what an earlier code -3 or -1 message stored, and play shows it only
        // when the result is null or has no entries.
        play(result, errorMessage);
    }

    @SuppressWarnings("deprecation")
    private void rebuildInfoDialog() {
        // showDialog reuses a dialog once it has been created, so removing dialog 2 makes the next
        // showDialog(2) call onCreateDialog with the current info fields.
        removeDialog(2);
    }

    private void cancelTimeout() {
        // Cancels the pending ShowTrackInfoFailure so it cannot fire after the info dialog is
        // shown.
        handler.removeCallbacks(timeout);
    }

    private void releaseTagLookup() {
        // With tagLookup cleared, the base class drops any result or failure the lookup thread
        // still posts.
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
        // Other ids, such as the progress dialog 3, go to the base class.
        if (id != 2) return super.onCreateDialog(id);
        return infoDialog(R.string.info_url, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
    }

    /**
     * Passes a request's result to the activity together with the item it was made for.
     */
    static final class PlayResultListener implements ResultRequest.ResultListener {
        final Audioplayer_1587751021_3a4e84c713 player;
        final AudioItem item;

        PlayResultListener(Audioplayer_1587751021_3a4e84c713 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onResult(final PlaylistResult playlistResult) {
            this.player.playResult(this.item, playlistResult);
        }

        @Override
        public final void onMessage(final String message, final int code) {
            // Only codes -3 and -1 store the message. Every other code is ignored.
            if (code == -3 || code == -1) {
                this.player.errorMessage = message;
            }
        }
    }

    static final class ShowTrackInfoListener implements TrackInfoListener {
        final Audioplayer_1587751021_3a4e84c713 player;
        final AudioItem item;

        ShowTrackInfoListener(Audioplayer_1587751021_3a4e84c713 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        /**
         * Title and URL always come from the item. Artist, album and genre fall back to empty
         * strings when no track info arrives. trackInfoShown is set before dialog 2 is shown.
         */
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.player.removeDialog(3);
            this.player.cancelTimeout();
            this.player.infoTitle = this.item.title;
            // readTags returns null for a file with no artist, album or genre, which leaves these
            // blank. infoDialog skips null and empty values, so then only the title and URL lines
            // show.
            if (trackInfo != null) {
                this.player.infoArtist = trackInfo.artist;
                this.player.infoAlbum = trackInfo.album;
                this.player.infoGenre = trackInfo.genre;
            }
            else {
                this.player.infoArtist = "";
                this.player.infoAlbum = "";
                this.player.infoGenre = "";
            }
            this.player.infoComment = "";
            this.player.infoUrl = this.item.url;
            // This must come before showDialog(2), or the dialog built for the previous track is
            // shown again.
            this.player.rebuildInfoDialog();
            this.player.trackInfoShown = true;
            this.player.releaseTagLookup();
            this.player.showDialog(2);
        }
    }

    static final class ShowNoTrackInfo implements Runnable {
        final Audioplayer_1587751021_3a4e84c713 player;
        final AudioItem item;

        ShowNoTrackInfo(Audioplayer_1587751021_3a4e84c713 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        /**
         * Shows the info dialog for the item without track info. Artist, album, genre and comment
         * are blanked, and only the title and URL are filled.
         */
        @Override
        public final void run() {
            // For m3u and pls items this runs straight from showTrackInfo, right after the
            // time-out is posted, so it cancels the time-out at once.
            this.player.removeDialog(3);
            this.player.cancelTimeout();
            this.player.releaseTagLookup();
            this.player.infoTitle = this.item.title;
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
            this.player.infoComment = "";
            this.player.infoUrl = this.item.url;
            this.player.rebuildInfoDialog();
            this.player.trackInfoShown = true;
            this.player.showDialog(2);
        }
    }

    static final class ShowTrackInfoFailure implements Runnable {
        final Audioplayer_1587751021_3a4e84c713 player;

        ShowTrackInfoFailure(Audioplayer_1587751021_3a4e84c713 player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // Runs both as the time-out and when reading the tags throws. It only dismisses the
            // progress dialog and shows a toast, leaving the info fields as they were.
            this.player.removeDialog(3);
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
