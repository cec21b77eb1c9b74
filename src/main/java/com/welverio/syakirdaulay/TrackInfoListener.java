package com.welverio.syakirdaulay;

/**
 * Hears, on the main thread, the tags read for a track: null when the file has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
