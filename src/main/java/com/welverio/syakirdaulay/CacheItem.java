package com.welverio.syakirdaulay;

/**
 * One track of the audio cache: where its download stands, whether its file is on disk, how big it
 * is, and where the file and its temporary download go.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public boolean downloaded;
    public int size;
    public String filePath = "";
    public String tempPath = "";

    /**
     * A fresh item that tracks nothing: READY, not downloaded, no size and no paths.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
