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

/**
 * This {@code Service} manages {@code Playlist}s for the audio player and for the background audio
 * service.  It can load {@code Playlist}s from persistent storage and can invoke the
 * {@code PlaylistExpander} to expand a {@code Playlist}.  Instances are also capable of saving
 * previously expanded {@code Playlist}s to persistent storage.  There is at any one time a single
 * "current" {@code Playlist}, which is expected to be used by all necessary components.  It is
 * also handed to the {@code AudioService}.  Each instance fires {@code Intent}s when a
 * {@code Playlist} has been loaded, expanded or saved, or when an error occurred.
 */
public class Audioplayer_1587751019_69c6b64ee5_PlaylistManager extends IntentService {

    /**
     * Indicates the current {@code Playlist}, which is expected to be used by all components.  Its
     * value may be null until a {@code Playlist} has been loaded.
     */
    private static Playlist currentPlaylist;

    /**
     * Sets the current {@code Playlist}.
     *
     * @param playlist Reference to the {@code Playlist} to be set as the current one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the value is shared across all instances of this service and all callers in
        // the process. It is replaced only after a successful LOAD or EXPAND.
        currentPlaylist = playlist;
    }

    /**
     * Retrieves the current {@code Playlist}.  Its value may be null until a {@code Playlist} has
     * been loaded.
     *
     * @return The {@code Playlist} which has been set as the current one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Indicates the object responsible for loading and saving the current {@code Playlist}.  It
     * is null until a {@code Playlist} has first been loaded or saved.
     */
    private volatile Playlist.PlaylistStore store;

    /**
     * Action used to load a {@code Playlist} in this instance's thread, when specified in an
     * {@code Intent}.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Action used to expand a {@code Playlist} in this instance's thread, when specified in an
     * {@code Intent}.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Action used to save an expanded {@code Playlist} in this instance's thread, when specified in
     * an {@code Intent}.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Action used to cancel the activity of this instance's thread, when specified in an
     * {@code Intent}.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Indicates the object responsible for expanding the current {@code Playlist}.  It is null
     * until a {@code Playlist} has first been expanded.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Indicates whether cancellation has been requested.
     */
    private volatile boolean cancelled;

    /**
     * Indicates the state of the current operation.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Local broadcast manager for broadcasting information to components within this app.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Name of the {@code SharedPreferences} in which the status is kept.
     */
    private static final String PREFERENCES_NAME =
            "com.welverio.syakirdaulay.Audioplayer_1587751019_69c6b64ee5.PlaylistManager";

    /**
     * Common prefix of the {@code Intent} extra keys.
     */
    private static final String EXTRA_PREFIX = "com.welverio.syakirdaulay.PlaylistManager.extra.";

    /**
     * Broadcast action indicating that a {@code Playlist} has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action indicating that no {@code Playlist} has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action indicating that a {@code Playlist} has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action indicating that a {@code Playlist} has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action indicating that an error occurred while loading, expanding, or saving a
     * {@code Playlist}, or that the operation was cancelled.
     */
    public static final String BROADCAST_PLAYLIST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * {@code Intent} key whose value is the filename (String) of the {@code Playlist} specified by
     * the most recent broadcast.
     */
    public static final String PARAM_OUT_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * {@code Intent} key whose value is the unique ID (String) of a {@code Playlist} that has been
     * loaded or is being expanded.
     */
    public static final String PARAM_OUT_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * {@code Intent} key whose value is a String indicating the name of a {@code PlaylistStatus}
     * enumerated value.
     */
    public static final String PARAM_OUT_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * {@code Intent} key whose value is an {@code int} used as a resource ID for an array of files
     * to be expanded.
     */
    public static final String PARAM_IN_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * {@code Intent} key whose value is an {@code int} used as a resource ID for an array of track
     * titles.
     */
    public static final String PARAM_IN_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * {@code Intent} key whose value is an {@code int} used as a resource ID for an array of track
     * descriptions.
     */
    public static final String PARAM_IN_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * {@code Intent} key whose value is an {@code int} used as a resource ID for an array of track
     * types.
     */
    public static final String PARAM_IN_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * {@code Intent} key whose value is the name of a file to be loaded, expanded, or saved.
     */
    public static final String PARAM_IN_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * {@code Intent} key whose value is a {@code long} specifying a maximum age in milliseconds
     * from the creation time of a {@code Playlist}. If the specified age is exceeded, the
     * {@code Playlist} should not be used.
     */
    public static final String PARAM_IN_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * {@code Intent} key whose value is a {@code boolean} indicating whether an expanded
     * {@code Playlist} should be saved to secondary storage after expansion.
     */
    public static final String PARAM_IN_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Creates an instance of {@code PlaylistManager}.
     */
    public Audioplayer_1587751019_69c6b64ee5_PlaylistManager() {
        // The name is given to the IntentService worker thread, which handles queued intents one
        // at a time in arrival order.
        super("Audioplayer_1587751019_69c6b64ee5_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this field, so broadcasts work only after onCreate has run.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is under way the store is left alone, so only a load is stopped here. The
     * expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Stop any on-going operation, except saving.
        if (status != PlaylistStatus.SAVING) {
            // Only a store still loading or saving is marked, so a finished store keeps its final
            // state for later isCancelled checks.
            if ((store != null) && (store.isLoading() || store.isSaving()))
                store.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if ((expander != null) && (expander.isStarted() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles cancel requests as soon as they arrive, before queued work is processed.
     * {@inheritDoc}
     *
     * @param intent The {@code Intent} with which this service was invoked.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     * @return Integer indicating how to handle the service if it's stopped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, while an earlier intent may
        // still be running in onHandleIntent on the worker thread. The fields it touches are
        // volatile so that thread sees the change.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel currently/most recently requested operation.
            cancelled = true;
            if (store != null)
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            // The cancelled flag is set only here and never cleared, so it lasts for the rest of
            // this instance's life, which stopSelf ends.
            stopSelf();
        }
        // The cancel intent is still passed on, so it is also queued and reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles this service.  An {@code Intent} passed in indicates the requested action, either
     * {@code LOAD}, {@code EXPAND}, {@code SAVE}, or {@code CANCEL}.  For the first three, the
     * {@code Intent} may specify the parameters involved in the service, such as resource ID values
     * of a playlist to be expanded, the name of a playlist to be loaded, saved, or expanded, or
     * indication of whether a playlist from secondary storage is too old to be used.
     *
     * @param intent Intent with which this service is being invoked.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and sends no broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so even an early failure
                // first records LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                // Load a playlist named in extras.
                String filename = intent.getStringExtra(PARAM_IN_FILENAME);
                // Default maximum age is one day.
                long ageMax = intent.getLongExtra(PARAM_IN_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails before any store is created. A null filename adds
                // no filename extra to the error broadcast.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist replaces the store field and sets STALE, NOT_FOUND, ERROR_LOADING
                // or FRESH, or leaves LOADING when the store was cancelled.
                final Playlist playlist = loadPlaylist(filename, ageMax);
                // If loading or expanding was cancelled, report the cancellation.
                if (cancelled || ((store != null) && store.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    // The expander field survives from an earlier EXPAND on this instance, so a
                    // cancelled expansion also lands here. The playlist is then not made current,
                    // although loadPlaylist has already handed it to the AudioService.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // If load was successful, broadcast the playlist.
                    if (playlist != null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist changes only on a successful, uncancelled load.
                        setCurrentPlaylist(playlist);
                        playlistIntent.putExtra(PARAM_OUT_FILENAME, filename);
                        playlistIntent.putExtra(PARAM_OUT_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(playlistIntent);
                    }
                } else {
                    // Otherwise report that no playlist was loaded.
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE or
                    // NOT_FOUND.
                    playlistIntent.putExtra(PARAM_OUT_STATUS, status.name());
                    playlistIntent.putExtra(PARAM_OUT_FILENAME, filename);
                    broadcaster.sendBroadcast(playlistIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the already-loaded playlist.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    // Nothing has been loaded that could be expanded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // All four resource IDs must be supplied. The default 0 is not a valid resource
                // ID, and getStringArray throws Resources.NotFoundException for it.
                int filesId = intent.getIntExtra(PARAM_IN_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(PARAM_IN_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(PARAM_IN_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(PARAM_IN_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(PARAM_IN_FILENAME);
                // An empty filename turns saving off. A null filename keeps the flag, and
                // savePlaylist then reports ERROR_SAVING.
                boolean savePlaylist = ("".equals(filename)) ? false
                        : intent.getBooleanExtra(PARAM_IN_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point skips expansion and broadcasts
                // CANCELLED_EXPANDING with the source playlist's id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new expander is stored in the field before it runs, so
                        // onStartCommand and onDestroy can cancel it mid-expansion.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            // Metadata comes from the source playlist. Only the tracks come from
                            // the resource arrays.
                            expander.title = sourcePlaylist.title;
                            expander.creator = sourcePlaylist.creator;
                            expander.description = sourcePlaylist.description;
                            expander.category = sourcePlaylist.category;
                            // Expansion runs synchronously on the worker thread. A null result
                            // falls through to ERROR_EXPANDING.
                            expandedPlaylist = expander.withTracks(files, titles, descriptions, trackTypes)
                                    .expand();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expansion is reported
                // as cancelled even if expand returned a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The AudioService is given the expanded playlist, which also becomes current.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current before the broadcast is sent, so
                        // receivers that read it get the new one.
                        setCurrentPlaylist(expandedPlaylist);
                        playlistIntent.putExtra(PARAM_OUT_PLAYLIST_ID,expandedPlaylist.id);
                        broadcaster.sendBroadcast(playlistIntent);
                    }
                    // Invoke save, to be performed from this same thread.
                    if (savePlaylist)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // This saves whatever is current. With no current playlist or no filename, it ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the already-loaded-and-expanded playlist to secondary storage.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(PARAM_IN_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    /**
     * Loads the named {@code Playlist} from secondary storage. If the {@code Playlist} can be
     * loaded, checks it for staleness and hands a fresh one to the {@code AudioService}.
     *
     * @param filename The name of the {@code Playlist} to be loaded.
     * @param ageMax The maximum age in milliseconds for the {@code Playlist}; no limit if not
     *        positive.
     * @return The loaded {@code Playlist}, or null if it could not be loaded or was stale.
     */
    private Playlist loadPlaylist(String filename, long ageMax) {
        Playlist playlist = null;
        // A new store replaces the field on every load and is assigned before load runs, so a
        // cancel can reach it.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the age.
                long timeNow = System.currentTimeMillis();
                store.load(this, filename);
                // Stop if loading was cancelled or failed.
                if (store.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (store.isCancelled() || store.hasFailed())
                    return null;
                // Check playlist age if it was loaded.
                long age = timeNow - store.createdTimeMillis;
                // Example: with ageMax 86400000 (one day) and a playlist created 90000000 ms ago,
                // age exceeds ageMax and the result is STALE. A negative age, meaning a creation
                // time after timeNow, is also STALE. An ageMax of 0 or less turns the check off.
                if ((ageMax > 0) && ((age < 0) || (age > ageMax))) {
                    // The playlist is too old, don't return it.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Get the loaded playlist.
                    playlist = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Hand the loaded playlist to the audio service.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                // The method returns null here because playlist was never assigned.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the specified {@code Playlist} to secondary storage.
     *
     * @param playlist The {@code Playlist} to be saved.
     * @param filename The name with which the {@code Playlist} is to be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to the error path below.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds the save store, so onDestroy will not cancel it while the status
            // is SAVING.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null)
                return;
            try {
                store.save(this, filename);
                // SAVED is set only after save returns without an exception.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only get to here if error occurred.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here, in which case no filename extra is sent.
        broadcastError(filename, null);
    }

    /**
     * Sets the state of this {@code PlaylistManager}.
     *
     * @param newStatus The new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Every change is also persisted so other components can read it through getStatus without
        // a reference to this instance.
        saveStatus("STATUS", newStatus);
    }

    /**
     * Saves the status of this {@code PlaylistManager} in a {@code SharedPreferences}.
     *
     * @param key The key in the {@code SharedPreferences.Editor} for this status value.
     * @param newStatus The new status.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, newStatus.name());
                // commit blocks until the value is written. This is called only from
                // onHandleIntent and its helpers, so it runs on the worker thread.
                spe.commit();
            }
        }
    }

    /**
     * Returns the {@code PlaylistStatus} last saved by the {@code PlaylistManager}.
     *
     * @param c The {@code ContextWrapper} whose {@code SharedPreferences} hold the status.
     * @return The {@code PlaylistStatus}, or {@code UNKNOWN} if none was saved.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string does not name a
        // PlaylistStatus constant.
        if ((sp != null) && sp.contains("STATUS"))
            result = PlaylistStatus.valueOf(sp.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Returns whether the saved status indicates expanding.
     *
     * @param c The {@code ContextWrapper} whose {@code SharedPreferences} hold the status.
     * @return Whether the status is {@code EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the saved status indicates loading or expanding.
     *
     * @param c The {@code ContextWrapper} whose {@code SharedPreferences} hold the status.
     * @return Whether the status is {@code LOADING} or {@code EXPANDING}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the saved status indicates saving or expanding.
     *
     * @param c The {@code ContextWrapper} whose {@code SharedPreferences} hold the status.
     * @return Whether the status is {@code SAVING} or {@code EXPANDING}.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an {@link Intent} suitable for starting this {@link IntentService} in order to load a
     * {@code Playlist}, without any limit on its age.
     *
     * @param c {@link Context} with which the intent is to be associated.
     * @param filename Name of the {@link Playlist} file to be loaded.
     * @return An {@link Intent} suitable to load the {@link Playlist} specified by
     *         {@code filename}.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c,
                Audioplayer_1587751019_69c6b64ee5_PlaylistManager.class);
        intent.putExtra(PARAM_IN_FILENAME, filename);
        // An age of 0 turns off the staleness check, because loadPlaylist applies a limit only
        // when it is positive.
        intent.putExtra(PARAM_IN_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcasts that a {@code Playlist} was successfully saved.
     *
     * @param filename Name of the {@code Playlist} being broadcasted.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_OUT_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts that an error occurred while loading, expanding, or saving a {@code Playlist},
     * together with the current status.
     *
     * @param filename Name of the {@code Playlist} being broadcasted.  Can be null
     *        if not applicable.
     * @param playlistId ID of the expected {@code Playlist} being broadcasted.  Can
     *        be null if not applicable.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is built, so callers must set it before calling
        // this method.
        intent.putExtra(PARAM_OUT_STATUS, status.name());
        if (filename != null)
            intent.putExtra(PARAM_OUT_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(PARAM_OUT_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns a package-specific prefix to be used for an {@code Intent}'s action when it is used
     * to start a {@code PlaylistManager} service.  Also used for broadcasts outside the service.
     *
     * @return The {@code Intent} action prefix.
     */
    public static String getActionPrefix() {
        // The same prefix serves both the request actions and the outgoing broadcast actions.
        return "com.welverio.syakirdaulay.Audioplayer_1587751019_69c6b64ee5.PlaylistManager.";
    }
}
