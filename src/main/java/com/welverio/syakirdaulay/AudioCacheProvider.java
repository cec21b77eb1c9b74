package com.welverio.syakirdaulay;

/**
 * What holds the audio cache and tells of its items' status changes.
 */
public interface AudioCacheProvider {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
