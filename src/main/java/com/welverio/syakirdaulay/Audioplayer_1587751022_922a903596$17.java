package com.welverio.syakirdaulay;

/**
 * Fills the info fields for the captured item. Artist, album and genre are blank when trackInfo is
 * null, and the comment is always cleared.
 */
final class Audioplayer_1587751022_922a903596$17 implements TrackInfoListener {
    final Audioplayer_1587751022_922a903596 player;
    final AudioItem item;

    Audioplayer_1587751022_922a903596$17(Audioplayer_1587751022_922a903596 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        Audioplayer_1587751022_922a903596.access$4500(this.player);
        this.player.infoTitle = this.item.title;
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
        Audioplayer_1587751022_922a903596.access$4300(this.player);
        // Every field is filled before showDialog(2) is called.
        this.player.trackInfoShown = true;
        Audioplayer_1587751022_922a903596.access$4700(this.player);
        this.player.showDialog(2);
    }
}
