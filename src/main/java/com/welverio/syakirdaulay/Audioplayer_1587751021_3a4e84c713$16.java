package com.welverio.syakirdaulay;

/**
 * Passes a request's result to the activity together with the item it was made for.
 */
final class Audioplayer_1587751021_3a4e84c713$16 implements ResultRequest.ResultListener {
    final Audioplayer_1587751021_3a4e84c713 this$0;
    final AudioItem val$item;

    Audioplayer_1587751021_3a4e84c713$16(final Audioplayer_1587751021_3a4e84c713 activity, final AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onResult(final PlaylistResult playlistResult) {
        Audioplayer_1587751021_3a4e84c713.access$2900(this.this$0, this.val$item, playlistResult);
    }

    @Override
    public final void onMessage(final String message, final int code) {
        // Only codes -3 and -1 store the message. Every other code is ignored.
        if (code == -3 || code == -1) {
            this.this$0.errorMessage = message;
        }
    }
}
