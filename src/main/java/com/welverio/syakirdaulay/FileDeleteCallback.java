/*
 * Callback for deleting a merged cache file; it stores the service and path and ignores the
 * result.
 */
package com.welverio.syakirdaulay;

final class FileDeleteCallback implements FileDeleteTask.Callback {
    final AudioCacheService service;
    final String path;

    FileDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onComplete(boolean success) { }
}
