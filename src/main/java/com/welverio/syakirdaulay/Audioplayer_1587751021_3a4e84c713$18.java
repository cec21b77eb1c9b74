package com.welverio.syakirdaulay;

final class Audioplayer_1587751021_3a4e84c713$18 implements Runnable {
    final Audioplayer_1587751021_3a4e84c713 this$0;
    final AudioItem val$item;

    Audioplayer_1587751021_3a4e84c713$18(final Audioplayer_1587751021_3a4e84c713 activity, final AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    /**
     * Shows the info dialog for the item without track info. Artist, album, genre and comment are
     * blanked, and only the title and URL are filled.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1587751021_3a4e84c713.access$4500(this.this$0);
        Audioplayer_1587751021_3a4e84c713.access$4700(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        Audioplayer_1587751021_3a4e84c713.access$4300(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
