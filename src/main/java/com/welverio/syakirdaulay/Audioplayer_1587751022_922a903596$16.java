package com.welverio.syakirdaulay;

final class Audioplayer_1587751022_922a903596$16 implements ResultRequest.ResultListener {
    final Audioplayer_1587751022_922a903596 player;
    final AudioItem item;

    Audioplayer_1587751022_922a903596$16(Audioplayer_1587751022_922a903596 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(PlaylistResult playlistResult) {
        // The item captured at construction is passed along with the result.
        Audioplayer_1587751022_922a903596.access$2900(this.player, this.item, playlistResult);
    }

    @Override
    public final void onMessage(String str, int i) {
        // Only status codes -3 and -1 replace the status message. All other codes are ignored.
        if (i == -3 || i == -1) {
            this.player.statusMessage = str;
        }
    }
}
