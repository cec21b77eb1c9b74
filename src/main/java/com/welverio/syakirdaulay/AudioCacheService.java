/*
 * Tracks downloaded audio files in an in-memory AudioCacheMap and hands the slow work to helper
 * services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read
 * cache map files, and AudioCacheUpdater records a finished download in a cache file other than
 * the current one. Requests arrive as start intents or as calls on the public methods. Results
 * come back as local broadcasts, which the four inner receivers turn into status changes on the
 * map and into this service's own BROADCAST_ broadcasts. Status changes stamp lastActivityTime and
 * a confirmed save stamps lastSavedTime. When the last active download ends, the cache is saved if
 * it changed and the foreground notification is removed. The static caches registry lets any code
 * in the process find a map by its file name, and it outlives each service instance.
 */
package com.welverio.syakirdaulay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-instance state lives only as long as the service: the current file name, the names of the
 * load and save in flight, and the download counters. The maps themselves can outlive it through
 * the static registry.
 */
public class AudioCacheService extends Service implements AudioCacheProvider {

    /**
     * Outgoing broadcast actions. They are sent through LocalBroadcastManager, so only receivers
     * registered with that manager in this process get them.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.welverio.syakirdaulay.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.welverio.syakirdaulay.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.welverio.syakirdaulay.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.welverio.syakirdaulay.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED = "com.welverio.syakirdaulay.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.welverio.syakirdaulay.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.welverio.syakirdaulay.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED = "com.welverio.syakirdaulay.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.welverio.syakirdaulay.AudioCache.broadcast.CANCELLED";
    /**
     * Extra keys shared by the intents sent to helper services, the broadcasts received from them
     * and this service's own broadcasts. EXTRA_FROM_URI carries the item key, which is also the
     * URI handed to FileDownloader.
     */
    public static final String EXTRA_STATUS = "com.welverio.syakirdaulay.extra.STATUS";
    public static final String EXTRA_FROM_URI = "com.welverio.syakirdaulay.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.welverio.syakirdaulay.extra.TO_PATH";
    public static final String EXTRA_FILE = "com.welverio.syakirdaulay.extra.FILE";
    public static final String EXTRA_AUTOPLAY = "com.welverio.syakirdaulay.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.welverio.syakirdaulay.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ERROR_MESSAGE = "com.welverio.syakirdaulay.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.welverio.syakirdaulay.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.welverio.syakirdaulay.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.welverio.syakirdaulay.extra.OVERWRITE";
    public static final String EXTRA_FILENAME = "com.welverio.syakirdaulay.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.welverio.syakirdaulay.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.welverio.syakirdaulay.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_PROGRESS_BYTES = "com.welverio.syakirdaulay.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.welverio.syakirdaulay.extra.TOTAL_BYTES";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.welverio.syakirdaulay.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.welverio.syakirdaulay.extra.TIMESTAMP";
    public static final String EXTRA_KEY = "com.welverio.syakirdaulay.extra.KEY";
    public static final String EXTRA_PATH = "com.welverio.syakirdaulay.extra.PATH";

    /**
     * Only DOWNLOAD and DELETE are public start actions. ACTION_START just starts the service and
     * returns.
     */
    public static final String ACTION_DOWNLOAD = "com.welverio.syakirdaulay.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.welverio.syakirdaulay.AudioCache.action.DELETE";
    private static final String ACTION_SET_ITEM = "com.welverio.syakirdaulay.AudioCache.action.SET_ITEM";
    private static final String ACTION_START = "com.welverio.syakirdaulay.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.welverio.syakirdaulay.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.welverio.syakirdaulay.AudioCache.action.LOAD_CACHE";

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates, and
     * returned by getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Optional outside listener. cacheStatusListener calls it after its own broadcast, but only
     * when it is not null.
     */
    private AudioCacheProvider.StatusListener statusListener;

    LocalBroadcastManager localBroadcastManager;

    /**
     * The map for currentFile. switchCache and the merge branch of the loader receiver replace it,
     * and onDestroy sets it to null, which is why every accessor checks it first.
     */
    private AudioCacheMap cache;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Wall-clock milliseconds that hasPendingSave compares.
     */
    private long lastActivityTime;
    private long lastSavedTime;

    /**
     * currentFile names the cache file the active map belongs to and stays empty until the first
     * switchToFile. pendingFile names a file to load after the save in flight ends.
     */
    private String currentFile = "";
    private String pendingFile = "";
    /**
     * loadingFile and savingFile name the load and save in flight, or are empty when there is
     * none. They stay null until onCreate sets them to empty. Each is compared with incoming
     * broadcasts so that duplicate requests and replies about other files are ignored.
     */
    private String loadingFile;
    private String savingFile;

    /**
     * activeDownloads counts startDownloadForeground calls not yet matched by a finished,
     * cancelled or failed download. pendingDownloads holds the keys of downloads in progress and
     * is reset to null whenever it empties.
     */
    private int activeDownloads;
    private Set<String> pendingDownloads;

    /**
     * Static registry of maps by file name, created on first registerCache. It is a
     * ConcurrentHashMap, so keys and values must be non-null, which registerCache checks for.
     */
    private static Map<String, AudioCacheMap> caches;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every map this service uses. It turns file deletions reported by the map into
     * DELETED broadcasts, or into ERROR broadcasts with a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {
            // On failure the key goes out in EXTRA_FILE and the path appears only inside the
            // message.
            if (success) broadcastDeleted(fromUri, toPath);
            else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Creates a map before onCreate runs, so cache is non-null from the start. onCreate still
     * replaces it if it is null or the AudioCacheMap.EMPTY sentinel.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all have unbound.
     */
    @Override public boolean onUnbind(Intent intent) { return true; }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26 on. The id "audio_cache" must match the one used
        // in getNotificationBuilder. Low importance with no badge, lights or vibration keeps
        // frequent progress updates quiet, and secret visibility hides them on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

        // Attaching the listener here means every status change on the map stamps lastActivityTime
        // and is broadcast.
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered once per instance, guarded by its null check, and onDestroy
        // unregisters it and sets it back to null. The filter lists the five FileDownloader
        // outcomes that the receiver handles.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welverio.syakirdaulay.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welverio.syakirdaulay.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.welverio.syakirdaulay.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welverio.syakirdaulay.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welverio.syakirdaulay.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((downloaderReceiver = new FileDownloaderReceiver()) != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welverio.syakirdaulay.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.welverio.syakirdaulay.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.welverio.syakirdaulay.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((saverReceiver = new AudioCacheSaverReceiver()) != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Empty means no save is in flight, so the first startSaver call is not taken for
                // a duplicate.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welverio.syakirdaulay.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.welverio.syakirdaulay.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.welverio.syakirdaulay.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.welverio.syakirdaulay.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((loaderReceiver = new AudioCacheLoaderReceiver()) != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Empty means no load is in flight, so the first startLoader call is not ignored.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welverio.syakirdaulay.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.welverio.syakirdaulay.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.welverio.syakirdaulay.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((updaterReceiver = new AudioCacheUpdaterReceiver()) != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. Every path returns START_NOT_STICKY, so the system does not
     * recreate the service after killing it unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty name falls back to currentFile. If both are empty, startSaver
            // returns without doing anything.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, nothing is written unless a status change, load or merge
            // has happened since the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasPendingSave()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback to currentFile as the save branch. startLoader ignores a file that is
            // already loading.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The autoplay PendingIntent travels with the download and is sent when the file
            // arrives.
            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The overwrite flag skips the already-downloaded check and is handed to the downloader.
            downloadFile(key, overwrite, autoplay, pi);
        } else if (action.equals(ACTION_DELETE)) {
            // The outcome is reported later as a DELETED or ERROR broadcast.
            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }

        return START_NOT_STICKY;
    }

    // ; Downloader notification visibility

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates change one notification rather than stacking
        // new ones. It is ongoing and alerts only once.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every started download raises the count, and every finish path in the receivers lowers it.
     * All calls use the same notification id, so parallel downloads share one foreground
     * notification, and stopForeground runs only when the count reaches zero.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // ; Cache map file operations (save/load/merge)

    private boolean hasPendingSave() {
        // lastActivityTime moves on every status change and after a load or merge. lastSavedTime
        // moves only when the saver confirms the file in savingFile, to the time that save started.
        // A change newer than the last save therefore means the cache is dirty.
        return lastActivityTime > lastSavedTime;
    }

    /**
     * Always saves under currentFile. When currentFile is empty, startSaver drops the request.
     */
    private void saveIfChanged() {
        if (hasPendingSave()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Saves without checking for changes.
     */
    private void saveCache(String saveFile) {
        startSaver(saveFile, cache);
    }

    /**
     * Drops the request for an empty name, a null map, or a name whose save is still in flight;
     * the dropped request is not queued. The map is registered under the name before the saver
     * starts so findCache returns it. The timestamp records when this save began.
     * startForegroundService is used so the saver can be started while the app is in the
     * background on API 26 and later.
     */
    private void startSaver(String saveFile, AudioCacheMap map) {
        if (saveFile == null || saveFile.length() == 0 || map == null ||
                saveFile.equals(savingFile)) return;
        Intent svc = new Intent(this, AudioCacheSaver.class);
        registerCache(saveFile, map);
        svc.putExtra(EXTRA_FILENAME, saveFile);
        svc.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        savingFile = saveFile;
        ContextCompat.startForegroundService(this, svc);
    }

    /**
     * Does nothing for an empty name or for a file that is already loading. The loaded result
     * arrives later as a LOADED broadcast, which AudioCacheLoaderReceiver handles. pendingFile is
     * cleared when it names this file, because its load is now running.
     */
    final void startLoader(String loadFile) {
        if (loadFile == null || loadFile.length() == 0 || loadFile.equals(loadingFile)) return;
        Intent svc = new Intent(this, AudioCacheLoader.class);
        svc.putExtra(EXTRA_FILENAME, loadFile);
        loadingFile = loadFile;
        startService(svc);
        if (loadFile.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * A null map removes the entry, and an empty or null name is ignored.
     */
    public static void registerCache(String name, AudioCacheMap map) {
        if (name == null || name.length() == 0) return;
        if (caches == null) caches = new ConcurrentHashMap<>();
        if (caches == null) return;
        if (map == null) caches.remove(name);
        else caches.put(name, map);
    }

    /**
     * Returns null for an empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap findCache(String name) {
        return (name != null && name.length() > 0 && caches != null ? caches.get(name) : null);
    }

    /**
     * Loads another cache file in merge mode. Its items then join the current map and the file is
     * deleted, as handled in AudioCacheLoaderReceiver. A file already flagged notfound_ in
     * preferences is skipped, and so is the current file. This does not set loadingFile, so it
     * neither blocks startLoader nor is blocked by it.
     */
    @SuppressWarnings("ConstantConditions")
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent svc = new Intent(this, AudioCacheLoader.class);
                svc.putExtra(EXTRA_FILENAME, filename);
                svc.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(svc);
            }
        }
    }

    /**
     * With no registered map for the name, an empty map is created, registered and attached, and a
     * load is started. The LOADED broadcast then calls this method again and picks up whatever is
     * registered under the name by that time. With a registered map, it takes over both listeners.
     * If save is true and it is a different object, it merges in the map in use before replacing
     * it.
     */
    private void switchCache(String filename, boolean save) {
        AudioCacheMap map = findCache(filename);
        if (map == null) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            if (save && cache != null && map != cache) map.merge(cache);
            cache = map;
        }
        // Set in both branches, so downloads started from now on are tagged with this name and the
        // receivers treat them as loaded.
        currentFile = filename;
    }

    /**
     * There are two paths. When there is no cache or no current file, for example
     * switchToFile("b") with currentFile empty, the map in use is merged into "b". When another
     * file is current, for example "a" switching to "b", the "a" map is registered and saved under
     * "a", then "b" is adopted without merging, so items from "a" do not carry into "b". The same
     * name, or an empty name, changes nothing.
     */
    public final void switchToFile(String filename) {
        if (filename.length() > 0) {
            if (cache == null || (!filename.equals(currentFile) &&
                                        (currentFile == null || currentFile.length() <= 0))) {
                switchCache(filename, true);
            } else if (!filename.equals(currentFile)) {
                registerCache(currentFile, cache);
                saveCache(currentFile);
                switchCache(filename, false);
            }
        }
    }

    // ; Downloading and cache map state merging

    private void addPendingDownload(String key) {
        // The set is created on demand because every removal path sets it back to null once it is
        // empty.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * False for a null key and while the set is null.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * A plain request: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean requestDownload(String itemKey) {
        return downloadFile(itemKey, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already on disk, or a download was started.
     * Returns false when there is no cache, the key is empty, or storage is not writable. The
     * pending check comes first so a repeated request neither starts a second download nor raises
     * activeDownloads twice.
     */
    public final boolean downloadFile(String key, boolean overwrite, boolean autoplay,
                                        PendingIntent autoplayPI) {
        if (isPendingDownload(key)) return true;
        if (cache != null && key != null && key.length() > 0) {
            // The downloaded flag alone is not trusted. If the flag is set but the file is gone,
            // control falls through and the file is downloaded again.
            if (!overwrite && cache.isDownloaded(key)) {
                String path = cache.getFilePath(key);
                if ((new File(path)).exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            if (StorageState.isWritable()) {
                // QUEUED is set before the downloader starts so cancelDownload accepts the key at
                // once. mkdirs creates the cache directory so the target path's parent exists.
                cache.setStatus(key, CacheItem.Status.QUEUED);
                (new File(cache.getCacheDirectory())).mkdirs();
                // The temp path is only recorded in the map. The downloader is given the final
                // path from getFilePath.
                String tempPath = cache.createTempPath(key);
                cache.setTempPath(key, tempPath);
                Intent fileIntent = new Intent(this, FileDownloader.class);
                fileIntent.putExtra(EXTRA_FROM_URI, key);
                fileIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(key));
                fileIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                fileIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the current cache file. When the download finishes, the
                // receiver compares this tag with currentFile to tell whether the user has
                // switched files in the meantime.
                fileIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                fileIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayPI != null) {
                    fileIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayPI);
                }
                fileIntent.putExtra(EXTRA_OVERWRITE, overwrite);
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html"); // don't download html files
                fileIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badMimeTypes);
                startService(fileIntent);
                // The notification starts with empty text. Progress broadcasts later fill in the
                // file name and the progress bar.
                startDownloadForeground(getNotificationBuilder().setContentText("").build());
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items by sending FileDownloader a CANCEL action. Status
     * and counters change only when its CANCELLED broadcast arrives, and every other status is
     * left alone.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED ||
                    status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.welverio.syakirdaulay.FileDownloader.action.CANCEL",
                                                null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, key);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(cancelIntent);
            }
        } else {
            return;
        }
    }

    /**
     * Returns true once the item qualifies, even though the actual delete finishes later. Returns
     * false when there is no cache, the key is empty, storage is not writable, or the item is not
     * marked downloaded.
     */
    public final boolean deleteCache(String key) {
        if (cache != null && key != null && key.length() > 0 && StorageState.isWritable()
                && cache.isDownloaded(key)) {
            final String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The flags change only in this callback, and only if the delete worked; a
                    // failure leaves the item marked downloaded and sends an error. The callback
                    // updates the map the item is in, which outlives this service.
                    final AudioCacheMap map = cache;
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                map.setDownloaded(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else broadcastErrorMessage(key,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // The file is already gone, so the flags are cleared at once and no broadcast
                    // is sent.
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    // ; Cache item accessors

    public final String getCachePath() {
        // Falls back to an empty string when cache is null, as it is after onDestroy.
        if (cache != null) return cache.getCacheDirectory();
        else return "";
    }

    /**
     * These accessors forward to the current map, so they follow whichever file switchToFile
     * selected last. Each returns a neutral value when cache is null: CacheItem.empty(), false or
     * an empty string.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) return cache.getItem(key);
        else return CacheItem.empty();
    }

    public final boolean isItemTracked(String key) {
        if (cache != null) return cache.hasItem(key);
        else return false;
    }

    public final boolean hasCachedFile(String key) {
        if (cache != null) return cache.isDownloaded(key);
        else return false;
    }

    /**
     * This setter and the three below do nothing when cache is null.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) cache.setDownloaded(key, flag);
    }

    public final void setItemSize(String key, int size) {
        if (cache != null) cache.setSize(key, size);
    }

    public final void setItemState(String key, CacheItem.Status state) {
        if (cache != null) cache.setStatus(key, state);
    }

    public final void updateItem(String key, int size, CacheItem.Status state) {
        if (cache != null) cache.update(key, size, state);
    }

    public final String getItemFilePath(String key) {
        if (cache != null) return cache.getFilePath(key);
        else return "";
    }

    public final String getItemTempPath(String key) {
        if (cache != null) return cache.getTempPath(key);
        else return "";
    }

    // ; Statics
    static int getDefaultCacheSize() {
        // Lets other code build maps with the same size argument this service uses.
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Receivers are unregistered first, so no helper broadcast reaches a service being torn down.
     * savingFile is reset before saveIfChanged, so a save still in flight under the same name does
     * not block this final save; its SAVED reply will go unheard. The listeners are then detached
     * because the map may stay in the static registry and would otherwise keep calling into this
     * instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Every status change from the map marks the cache as changed by stamping lastActivityTime. It
     * is then broadcast as STATUS_CHANGE, carrying the enum name in EXTRA_STATUS and the key in
     * EXTRA_FILE.
     */
    private AudioCacheProvider.StatusListener cacheStatusListener = new AudioCacheProvider.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };

    // ; Broadcast methods

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadFile in place of a download when the file is already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after the current file has loaded, or after another file has been merged in.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; the filename tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no message and an empty EXTRA_FILE. It is used for save and load failures and for
     * downloader errors without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The first argument goes out as EXTRA_FILE. Callers pass the item key here, not a path.
     */
    final void broadcastErrorMessage(String filePath, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the preference "notfound_" + filename in the "AudioCacheService" preferences, which
     * loadAndMerge reads to skip that file. apply writes it asynchronously. Empty names are
     * ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    // ; Receive fired broadcasts

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles each FileDownloader broadcast for this service. loaded is true when the download
         * was tagged with the file that is still current. Otherwise only keys the current map
         * tracks are updated. For example, a download started under "a" that finishes after a
         * switch to "b" updates "b" only if "b" has the key, and AudioCacheUpdater records it in
         * "a".
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean loaded = (audioFilename != null && audioFilename.equals(currentFile));
            if ("com.welverio.syakirdaulay.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (loaded || cache.hasItem(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Re-adding the key is harmless, because a set keeps one copy even when
                    // downloadFile already added it.
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, key);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.welverio.syakirdaulay.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    boolean reopen = false;
                    // The map is updated before autoplay fires and before the DOWNLOADED
                    // broadcast, so listeners see DOWNLOADED status first.
                    if (loaded || cache.hasItem(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                            PendingIntent pi = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (pi != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as complete.
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Computed before the key leaves pendingDownloads, because
                        // isPendingDownload would return false afterwards. Example: with two
                        // downloads running, activeDownloads is 2. The first completion lowers it
                        // to 1 and the notification stays. The second lowers it to 0, saves if
                        // changed and removes the notification.
                        reopen = (loaded || isPendingDownload(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (reopen) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!loaded) {
                        // the item belongs to another cache file: update that file instead
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three values are needed by the updater. Without any one of them the
                        // other file is not updated.
                        if (audioFilename != null && !audioFilename.isEmpty() &&
                            key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.welverio.syakirdaulay.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // Forwards every original extra, including the autoplay ones, so the
                            // updater's SAVED broadcast can trigger autoplay when it was not sent here.
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            // Autoplay was already sent above for a key the current cache tracks.
                            if (cache.hasItem(key)) updateIntent.putExtra(EXTRA_AUTOPLAY, false);
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioFilename);
                            updateIntent.putExtra(EXTRA_KEY, key);
                            updateIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // The notification text is the path's last segment after '/', or failing that after
            // '\\'. For example, "/data/cache/song.mp3" shows "song.mp3", and a path with no
            // separator shows unchanged. notify uses the foreground notification's id, so it
            // updates that notification in place.
            if ("com.welverio.syakirdaulay.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (loaded || cache.hasItem(key))) {
                    long progBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String progFile = "";
                    if (toPath != null) {
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) slash = toPath.lastIndexOf('\\');
                        if (slash >= 0) progFile = toPath.substring(slash + 1);
                        else progFile = toPath;
                    }
                    Notification notification = getNotificationBuilder().setContentText(progFile)
                            .setProgress((int)totalBytes, (int)progBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Same counter handling as a completed download, but no broadcast beyond the status
            // change.
            if ("com.welverio.syakirdaulay.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (loaded || cache.hasItem(key))) {
                    cache.setStatus(key, CacheItem.Status.CANCELLED);
                    if (loaded || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.welverio.syakirdaulay.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (loaded || cache.hasItem(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    // The downloader's message goes out in EXTRA_ERROR_MESSAGE with the key in
                    // EXTRA_FILE; with no message, broadcastError sends an empty EXTRA_FILE.
                    String content = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (content != null && content.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, content);
                        errorIntent.putExtra(EXTRA_FILE, key);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else broadcastError();
                    // Releases the foreground slot just as a completed or cancelled download does.
                    if (loaded || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Matches each outcome against savingFile, so replies for other saves are ignored. All
         * three outcomes clear savingFile and start the load of any pendingFile that was waiting
         * for the save.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welverio.syakirdaulay.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Only a confirmed save clears the dirty state, and only for changes made
                    // before it started; a cancelled or failed save leaves hasPendingSave true.
                    lastSavedTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            // A cancelled save is reported with its filename, and the cache stays marked as
            // changed.
            if ("com.welverio.syakirdaulay.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            // A failed save sends the bare error broadcast without the filename.
            if ("com.welverio.syakirdaulay.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles the AudioCacheLoader broadcasts. Merge loads come from loadAndMerge and have no
         * loadingFile entry. Plain loads come from startLoader and are matched against
         * loadingFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welverio.syakirdaulay.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge mode. If a map is registered under the loaded name, it merges in the
                    // map in use, becomes the current map, and is registered under currentFile.
                    // The merged file is then deleted, flagged notfound_ and dropped from the
                    // registry. Example: with currentFile "main", loadAndMerge("old") ends with
                    // the "old" map registered as "main", the "old" file deleted and notfound_old
                    // set.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean doBroadcast = false;
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = findCache(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = cacheStatusListener;
                                if (map != cache && cache != null) map.merge(cache);
                                cache = map;
                                registerCache(currentFile, cache);
                                File file = getFileStreamPath(filename);
                                String fullPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteCallback(AudioCacheService.this, fullPath));
                                    deleteTask.execute(fullPath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null)
                                    caches.remove(filename);
                                doBroadcast = true;
                            }
                        }
                        if (doBroadcast) {
                            // Stamping the time marks the merged map as changed, so the next
                            // saveIfChanged writes it under currentFile.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        switchCache(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            }
            if ("com.welverio.syakirdaulay.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            // In merge mode a missing file is flagged so loadAndMerge stops asking for it. A plain
            // load reports an error instead.
            if ("com.welverio.syakirdaulay.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            // Merge-load errors are neither reported nor flagged, so a later loadAndMerge tries
            // that file again.
            if ("com.welverio.syakirdaulay.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater replies for downloads recorded in a cache file other than the
         * current one. Autoplay fires here only if the downloader receiver did not already send
         * it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welverio.syakirdaulay.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pi = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // If the downloader receiver already released this key because the current map
                    // tracks it, the key is no longer pending, so the counter is not lowered
                    // twice. DOWNLOADED is still broadcast again in that case.
                    boolean reopen = isPendingDownload(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    if (reopen) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A cancelled or failed update only releases the download's foreground slot and sends
            // no broadcast.
            if ("com.welverio.syakirdaulay.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.welverio.syakirdaulay.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
