/*
 * Runs playlist jobs on a background service thread: loading a playlist from a file, expanding a
 * template playlist with tracks from string-array resources, and saving a playlist to a file. Each
 * request arrives as an Intent action and is handled in onHandleIntent. Results go out as local
 * broadcasts carrying the filename, the playlist id and the status name. A CANCEL request is
 * handled at once in onStartCommand, which marks the current store or expander as cancelled so the
 * running job can stop. The status is kept in a field and also written to SharedPreferences, so
 * the static getStatus helpers can read it from any Context without a live service. The last
 * playlist that was loaded or expanded is held in a static field, and the EXPAND and SAVE requests
 * use it as their input.
 */
package com.welverio.syakirdaulay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587751021_3a4e84c713_PlaylistManager extends IntentService {
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Shared by every instance and by callers outside the service. broadcastLoaded and
     * broadcastExpanded write it, and EXPAND and SAVE read it as their template.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store of whichever load or save ran last; each loadPlaylist or savePlaylist call
     * replaces it, so a cancel reaches only the newest one.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read by the worker thread between steps.
     */
    private volatile boolean cancelRequested;

    public Audioplayer_1587751021_3a4e84c713_PlaylistManager() {
        super("Audioplayer_1587751021_3a4e84c713_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the store is left alone so the write can finish; otherwise a
        // store that is still loading or saving is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving())
                    loader.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isStarted())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            final boolean handleAction;

            // Handled here rather than in onHandleIntent, because the worker takes intents one at
            // a time; a queued cancel would only be seen after the running load or expand had
            // finished.
            if (handleAction = ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistStore.State.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }

            // Both paths call super, so a CANCEL intent is still queued for the worker, where its
            // branch does nothing.
            if (!handleAction)
                return super.onStartCommand(intent, flags, startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra given, the limit is 24*60*60*1000 = 86,400,000 ms, one day;
                // createLoadIntent sends 0, which turns the age check off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

                // A null or empty filename skips loading and is reported as ERROR_LOADING with no
                // filename extra.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation takes priority over the result, so a playlist that finished
                    // loading is still reported as cancelled if any cancel flag is set.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        } else {
                            // With no cancel, the status set by loadPlaylist is sent along. It is
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            Intent intentBroadcast = new Intent();

                            intentBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);

                            localBroadcastManager.sendBroadcast(intentBroadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied into a local variable so the template stays the same for the whole
                // request, even if the static field is replaced during it.
                final Playlist template = currentPlaylist;
                Playlist playlist = null;

                if (template != null) {
                    final String playlistID = template.id;
                    // Each resource ID defaults to 0 when the intent does not carry it.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra to be true and a filename that is not empty; a null
                    // filename passes this test, because "".equals(null) is false, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveChanges = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrives before the expander is built returns at once, without
                    // creating an expander.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else {
                        if (template != null) {
                            final Resources resources = getResources();

                            if (resources != null) {
                                // The new expander is stored in the field before it runs, so
                                // onStartCommand and onDestroy can cancel it during expand().
                                expander = new Playlist.PlaylistExpander(template.id, template.name);

                                if (expander != null) {
                                    expander.title = template.title;
                                    expander.creator = template.creator;
                                    expander.description = template.description;
                                    expander.category = template.category;

                                    // The four arrays are passed in the order files, titles,
                                    // descriptions, track types.
                                    playlist = expander.withTracks(resources.getStringArray(filesResID),
                                            resources.getStringArray(titlesResID),
                                            resources.getStringArray(descriptionsResID),
                                            resources.getStringArray(trackTypesResID)).expand();
                                }
                            }
                        }
                    }

                    // As with loading, a cancelled expander is reported as cancelled even if
                    // expand() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first, then broadcastExpanded replaces the current
                        // playlist, and only after that does the optional save run, so listeners
                        // see EXPANDED before SAVING or SAVED.
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastExpanded(playlist);

                        if (saveChanges)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If the current playlist is null or the filename is missing, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist template = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(template, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error. All but a
     * cancel set their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Stored in the field before load so a cancel arriving on the main thread can mark this
        // store while it is reading.
        loader = new Playlist.PlaylistStore();

        if (loader != null) {
            try {
                // The time is taken before the load, so time spent reading does not count toward
                // the playlist's age.
                long loadDate = System.currentTimeMillis();

                loader.load(this, filename);

                // On cancel no status is set here; onHandleIntent detects the cancel and reports
                // CANCELLED_LOADING.
                if (loader.isCancelled()) {
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: loadDate 10,000 and createdTimeMillis 4,000 give an age of 6,000;
                    // with a limit of 5,000 the playlist is STALE. If createdTimeMillis is 12,000,
                    // the age is -2,000, which is also STALE.
                    long age = (loadDate - loader.createdTimeMillis);

                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The static current playlist is not set here; broadcastLoaded sets it
                        // when it reports the result.
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // A new store wraps the playlist and replaces the loader field, so onDestroy checks
            // this save rather than an earlier load.
            loader = new Playlist.PlaylistStore(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);

                    // A successful save returns here; every other path falls through to the error
                    // report below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The status is kept in memory for broadcastError and onDestroy, and also written to
        // preferences for the static readers.
        this.status = status;

        saveStatus(PREF_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows, and a receiver calling getStatus sees it.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // If the key has never been written, the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(PREF_KEY_STATUS))
                status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads only the stored status, so it reflects the last setStatus call even after the service
     * has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The maximum age is set to 0, so loads started from this intent are never rejected as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intentLoad = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1587751021_3a4e84c713_PlaylistManager.class);

        intentLoad.putExtra(EXTRA_FILENAME, filename);
        intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intentLoad;
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The current playlist is set before the broadcast, so a receiver that calls
            // getCurrentPlaylist gets the new playlist.
            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Same ordering as in broadcastLoaded: the static playlist is updated before receivers
            // are notified.
            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();

        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name is the value at the time of the call, for example CANCELLED_LOADING or
        // ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Public so other components can build action strings that match these broadcasts.
     */
    public static String getActionPrefix() {
        return "com.welverio.syakirdaulay.Audioplayer_1587751021_3a4e84c713.PlaylistManager.";
    }

    private static final String ACTION_PREFIX = getActionPrefix();

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use this prefix, not ACTION_PREFIX, so senders and receivers must build them from
     * this constant.
     */
    private static final String EXTRA_PREFIX = "com.welverio.syakirdaulay.PlaylistManager.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Used both by saveStatus and by the static getStatus, so both read and write the same
     * preferences file.
     */
    private static final String PREFS_NAME = "com.welverio.syakirdaulay.Audioplayer_1587751021_3a4e84c713.PlaylistManager";

    private static final String PREF_KEY_STATUS = "STATUS";
}
