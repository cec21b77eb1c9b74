package com.welverio.syakirdaulay;

import android.os.Environment;

/**
 * The state of external storage, where the audio cache keeps its files.
 */
final class StorageState {

    private StorageState() { }

    /** True when external storage is mounted for reading and writing. */
    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
