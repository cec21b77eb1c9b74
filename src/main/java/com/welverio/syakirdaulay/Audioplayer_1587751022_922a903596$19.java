package com.welverio.syakirdaulay;

import android.widget.Toast;

final class Audioplayer_1587751022_922a903596$19 implements Runnable {
    final Audioplayer_1587751022_922a903596 player;

    Audioplayer_1587751022_922a903596$19(Audioplayer_1587751022_922a903596 audioplayer) {
        this.player = audioplayer;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
