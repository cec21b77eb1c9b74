package com.welverio.syakirdaulay;

import android.widget.Toast;

final class Audioplayer_1587751021_3a4e84c713$19 implements Runnable {
    final Audioplayer_1587751021_3a4e84c713 this$0;

    Audioplayer_1587751021_3a4e84c713$19(final Audioplayer_1587751021_3a4e84c713 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
