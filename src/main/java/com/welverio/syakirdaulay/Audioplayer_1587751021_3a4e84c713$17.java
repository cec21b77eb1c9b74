package com.welverio.syakirdaulay;

final class Audioplayer_1587751021_3a4e84c713$17 implements TrackInfoListener {
    final Audioplayer_1587751021_3a4e84c713 this$0;
    final AudioItem val$item;

    Audioplayer_1587751021_3a4e84c713$17(final Audioplayer_1587751021_3a4e84c713 activity, final AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    /**
     * Title and URL always come from the item. Artist, album and genre fall back to empty strings
     * when no track info arrives. trackInfoShown is set before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1587751021_3a4e84c713.access$4500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        Audioplayer_1587751021_3a4e84c713.access$4300(this.this$0);
        this.this$0.trackInfoShown = true;
        Audioplayer_1587751021_3a4e84c713.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }
}
