/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Each step records its progress in a status that
 * is kept in a field and also written to private shared preferences, so other components can poll
 * it through the static readers. A loaded or expanded playlist becomes the static shared playlist,
 * which later EXPAND and SAVE requests read as their input. A CANCEL intent is handled as soon as
 * it arrives in onStartCommand: it marks the current loader and expander cancelled, and queued
 * work then reports a cancelled status.
 */
package com.welverio.syakirdaulay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.welverio.syakirdaulay.PlaylistStatus.*;

public class Audioplayer_1587751022_922a903596_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change the loader
     * and expander while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request. LOAD and EXPAND check it to report a cancelled status instead of a
     * result.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Last playlist loaded or expanded by this service. It is static, so it outlives the service
     * instance and is the input for EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;

    public Audioplayer_1587751022_922a903596_PlaylistManager() {
        super(Audioplayer_1587751022_922a903596_PlaylistManager.class.getSimpleName());
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A loader that is saving is left alone while the status is SAVING, so only loads and
        // other store work get marked cancelled when the service is destroyed.
        if(status != SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistStore.State.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isStarted()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent because onHandleIntent would only see the
        // cancel after the running job finishes.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistStore.State.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to LIBRARY_MAX_AGE_MILLISECS. createLoadIntent always
                // sends 0, which turns the age check off.
                long newMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LIBRARY_MAX_AGE_MILLISECS);

                Playlist playlist;
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if(newFilename == null || "".equals(newFilename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(newFilename, null);
                } else {
                    playlist = loadPlaylist(newFilename, newMaxAgeMillisecs);
                    // check again, just in case it was cancelled while loading the playlist
                    if(cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(newFilename, null);
                    } else if(playlist != null) {
                        // Only a successful, uncancelled load replaces the shared playlist. Stale,
                        // missing and failed loads keep the previous one.
                        sharedPlaylist = playlist;
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, newFilename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The reason comes from the status: STALE, NOT_FOUND or ERROR_LOADING. It
                        // stays LOADING if the loader was cancelled.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, newFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Playlist playlist = null;
                // Captured once so a concurrent setSharedPlaylist call cannot change the input
                // halfway through the expansion.
                Playlist originalPlaylist = sharedPlaylist;
                String playlistId = null;
                if(originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    // Each id defaults to 0 when missing. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    int filesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false.
                    // savePlaylist later rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Returns without building an expander, so a cancel that arrived before this
                    // request never starts the work.
                    if(cancelled) {
                        playlist = null;
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if(originalPlaylist != null) {
                        Resources res = getResources();
                        if(res != null) {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if(expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist carries over the original's title,
                                // creator, description and category.
                                expander.title = originalPlaylist.title;
                                expander.creator = originalPlaylist.creator;
                                expander.description = originalPlaylist.description;
                                expander.category = originalPlaylist.category;
                                playlist = expander.withTracks(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }
                    // Checked after expand returns, because a CANCEL received on the main thread
                    // can mark the expander cancelled while it runs.
                    if(expander != null && expander.isCancelled()) {
                        playlist = null;
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null) {
                        setStatus(EXPANDED);
                        // AudioService receives the expanded playlist, which also replaces
                        // sharedPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        if(playlist != null) {
                            sharedPlaylist = playlist;
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so listeners get the expanded
                        // playlist before the save finishes. A save failure then sends an
                        // additional ERROR broadcast.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    playlist = null;
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Redundant with savePlaylist's own SAVING status, but it also marks a request
                // whose input turns out to be invalid.
                setStatus(SAVING);
                String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist originalPlaylist = sharedPlaylist;
                // If nothing has been loaded or expanded yet, the null playlist makes savePlaylist
                // report ERROR_SAVING.
                savePlaylist(originalPlaylist, newFilename);
            } else if(ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    // Cache handlers
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Replaces any earlier loader, so cancel and onDestroy always act on the newest store.
        loader = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if(loader != null) {
            try {
                // The time is taken before reading, so the time spent in load does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load that has not failed sets no status, which is why the status
                // stays LOADING in that case.
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = now - loader.createdTimeMillis;
                    // A negative age means the stored creation time is later than now. It is
                    // treated as stale rather than trusted.
                    if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is notified only for fresh loads. Stale playlists are never
                        // handed to it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if(loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null &&
           filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // The new store wraps the playlist to save and replaces the shared loader field, so a
            // later cancel targets this save.
            loader = new Playlist.PlaylistStore(playlist);
            if(loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastSaved(filename);
                // Returns early so a successful save does not fall through to the error report
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }


    // Status notification
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Writing to preferences lets readStatus report progress to components that have no
        // reference to this service instance.
        storeStatus(KEY_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously. That is acceptable here because setStatus runs on
                // the worker thread, except when cancel or destroy touch the loader.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(sharedPrefs != null &&
           sharedPrefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name
            // of PlaylistStatus.
            status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted status, so after the service stops they still return the
     * last status it set.
     */
    static boolean isExpanding(ContextWrapper context) { return readStatus(context) == EXPANDING; }
    static boolean isLoadingOrExpanding(ContextWrapper context) { PlaylistStatus status = readStatus(context); return status == LOADING || status == EXPANDING; }
    static boolean isSavingOrExpanding(ContextWrapper context) { PlaylistStatus status = readStatus(context); return status == SAVING || status == EXPANDING; }

    // Intents
    static Intent createLoadIntent(Context context, String newFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587751022_922a903596_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, newFilename);
        // A maximum age of 0 disables the staleness check in loadPlaylist, so loads started
        // through this helper never come back STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Local broadcasts
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so receivers tell the kinds of failure apart by this
        // extra, not by the action.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared prefix for the action strings. The extra keys below use a different prefix, so only
     * actions depend on it.
     */
    public static String getActionPrefix() { return "com.welverio.syakirdaulay.Audioplayer_1587751022_922a903596.PlaylistManager."; }

    private static final String PREFERENCES_NAME = "com.welverio.syakirdaulay.Audioplayer_1587751022_922a903596.PlaylistManager";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, so a LOAD intent with no age extra treats playlists
     * older than one day as stale.
     */
    private static final long LIBRARY_MAX_AGE_MILLISECS = 86400000L;

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";

    static final String EXTRA_FILENAME              = "com.welverio.syakirdaulay.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID      = "com.welverio.syakirdaulay.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID     = "com.welverio.syakirdaulay.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.welverio.syakirdaulay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID= "com.welverio.syakirdaulay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING= "com.welverio.syakirdaulay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welverio.syakirdaulay.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS            = "com.welverio.syakirdaulay.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID               = "com.welverio.syakirdaulay.PlaylistManager.extra.PLAYLIST_ID";

    private static final String KEY_STATUS = "STATUS";
}
