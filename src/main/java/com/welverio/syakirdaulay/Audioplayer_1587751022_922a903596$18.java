package com.welverio.syakirdaulay;

/**
 * Shows the same info with only the title and path of the item. Artist, album, genre and comment
 * are always blank, and track metadata is never read.
 */
final class Audioplayer_1587751022_922a903596$18 implements Runnable {
    final Audioplayer_1587751022_922a903596 player;
    final AudioItem item;

    Audioplayer_1587751022_922a903596$18(Audioplayer_1587751022_922a903596 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1587751022_922a903596.access$4500(this.player);
        Audioplayer_1587751022_922a903596.access$4700(this.player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoPath = this.item.url;
        Audioplayer_1587751022_922a903596.access$4300(this.player);
        this.player.trackInfoShown = true;
        this.player.showDialog(2);
    }
}
