/*
 * Drives each of the three playlist manager services through intents and checks what they
 * broadcast, store and hand back. Each manager's static methods are reached by name through
 * reflection, because index 2 uses different names for the shared playlist and the status read. A
 * scenario first seeds the manager's static current playlist, then builds a service with
 * Robolectric and feeds it intents through TestSupport.deliver. That call runs the worker and then
 * the main looper, so every broadcast is already recorded when the next assertion runs. Saved
 * files and the stored status are read back from the application's files directory and shared
 * preferences.
 */
package com.welverio.syakirdaulay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/**
 * Each of the three playlist managers, started with its intents, expands, saves, loads and
 * reports its errors and status. The 1022 copy names its static members differently.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Index i picks the same manager here, in ARRAYS and in every helper, so the two arrays must
     * stay in the same order.
     */
    private static final Class<?>[] MANAGERS = {
            Audioplayer_1587751019_69c6b64ee5_PlaylistManager.class,
            Audioplayer_1587751021_3a4e84c713_PlaylistManager.class,
            Audioplayer_1587751022_922a903596_PlaylistManager.class};
    /** The four arrays each manager expands; 1019 has no screen of its own and takes 1021's. */
    private static final int[][] ARRAYS = {
            {R.array.Audioplayer_1587751021_3a4e84c713_files, R.array.Audioplayer_1587751021_3a4e84c713_titles,
                    R.array.Audioplayer_1587751021_3a4e84c713_descriptions, R.array.Audioplayer_1587751021_3a4e84c713_track_types},
            {R.array.Audioplayer_1587751021_3a4e84c713_files, R.array.Audioplayer_1587751021_3a4e84c713_titles,
                    R.array.Audioplayer_1587751021_3a4e84c713_descriptions, R.array.Audioplayer_1587751021_3a4e84c713_track_types},
            {R.array.Audioplayer_1587751022_922a903596_files, R.array.Audioplayer_1587751022_922a903596_titles,
                    R.array.Audioplayer_1587751022_922a903596_descriptions, R.array.Audioplayer_1587751022_922a903596_track_types}};
    /**
     * Every extra key is this prefix plus a name, for example X + "FILENAME".
     */
    private static final String X = "com.welverio.syakirdaulay.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void expandSavesAndLoadReadsItBack() throws Exception {
        for (int i = 0; i < 3; i++) {
            String p = prefix(i);
            // The recorder is registered before the service is built, so no broadcast from this
            // round is missed; last() returns the newest matching intent, so intents recorded in
            // earlier rounds do not interfere.
            TestSupport.Recorder rec = new TestSupport.Recorder(app, p + "broadcast.PLAYLIST_EXPANDED",
                    p + "broadcast.PLAYLIST_SAVED", p + "broadcast.PLAYLIST_LOADED");
            Playlist template = template(i);
            // The template's id and header fields must survive expanding: expected(i) is the same
            // template plus one track for each array entry.
            call(i, i == 2 ? "setSharedPlaylist" : "setCurrentPlaylist", template);
            IntentService service = start(i);
            // With SAVE_AFTER_EXPANDING set, this single delivery must produce both the EXPANDED
            // and the SAVED broadcast and write a.json.
            TestSupport.deliver(service, expand(i, "a.json"));
            assertEquals("id" + i, rec.last(p + "broadcast.PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
            assertNotNull(rec.last(p + "broadcast.PLAYLIST_SAVED"));
            assertEquals(expected(i), describe(current(i)));
            // The manager's playlist and AudioService.playlist must be the very same object, not
            // equal copies.
            assertSame(current(i), AudioService.playlist);
            assertEquals(PlaylistStatus.SAVED, status(i));
            assertTrue(new File(app.getFilesDir(), "a.json").exists());
            // SAVE writes the current playlist; a new instance then loads either file back.
            TestSupport.deliver(service, new Intent(p + "action.SAVE").putExtra(X + "FILENAME", "b.json"));
            for (String file : new String[] {"a.json", "b.json"}) {
                // The cast makes varargs pass one null argument; without it args itself would be
                // null and a one-parameter setter could not be invoked. Clearing the playlist
                // forces the load to rebuild it from the file.
                call(i, i == 2 ? "setSharedPlaylist" : "setCurrentPlaylist", (Object) null);
                // A fresh instance loads each file, so loading must not depend on the instance
                // that saved it.
                TestSupport.deliver(start(i), (Intent) call(i, "createLoadIntent", app, file));
                Intent loaded = rec.last(p + "broadcast.PLAYLIST_LOADED");
                assertEquals(file, loaded.getStringExtra(X + "FILENAME"));
                assertEquals("id" + i, loaded.getStringExtra(X + "PLAYLIST_ID"));
                assertEquals(expected(i), describe(current(i)));
                assertSame(current(i), AudioService.playlist);
            }
        }
    }

    @Test
    public void failuresAreReportedWithTheirStatus() throws Exception {
        // The file holds truncated JSON, so the manager can find it but cannot parse it; mode 0 is
        // the private mode.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        for (int i = 0; i < 3; i++) {
            String p = prefix(i);
            TestSupport.Recorder rec = new TestSupport.Recorder(app, p + "broadcast.PLAYLIST_NOT_LOADED", p + "broadcast.ERROR");
            // With no current playlist, EXPAND, SAVE and a load of an empty file name are each
            // expected to end in an ERROR broadcast carrying its own status.
            call(i, i == 2 ? "setSharedPlaylist" : "setCurrentPlaylist", (Object) null);
            IntentService service = start(i);
            TestSupport.deliver(service, expand(i, "a.json"));
            assertEquals("ERROR_EXPANDING", rec.last(p + "broadcast.ERROR").getStringExtra(X + "STATUS"));
            TestSupport.deliver(service, new Intent(p + "action.SAVE").putExtra(X + "FILENAME", "a.json"));
            assertEquals("ERROR_SAVING", rec.last(p + "broadcast.ERROR").getStringExtra(X + "STATUS"));
            TestSupport.deliver(service, (Intent) call(i, "createLoadIntent", app, ""));
            assertEquals("ERROR_LOADING", rec.last(p + "broadcast.ERROR").getStringExtra(X + "STATUS"));

            // The two arrays are paired by index: files[f] must be reported with expected[f].
            String[] files = {"missing.json", "bad.json", "a.json"};
            String[] expected = {"NOT_FOUND", "ERROR_LOADING", "STALE"};
            call(i, i == 2 ? "setSharedPlaylist" : "setCurrentPlaylist", template(i));
            // Writes a fresh a.json so that the third load finds a readable file that is only too
            // old.
            TestSupport.deliver(service, expand(i, "a.json"));
            // Waiting 3 ms makes a.json older than the 1 ms maximum age used below, so a file
            // saved at time t and loaded at t + 3 counts as STALE instead of being loaded.
            Thread.sleep(3);
            for (int f = 0; f < 3; f++) {
                // LOAD is built by hand here rather than with createLoadIntent, so that
                // MAX_AGE_MILLISECS can be set.
                TestSupport.deliver(service, new Intent(p + "action.LOAD")
                        .putExtra(X + "FILENAME", files[f]).putExtra(X + "MAX_AGE_MILLISECS", 1L));
                // These outcomes arrive as PLAYLIST_NOT_LOADED, carrying the file name and status,
                // rather than as ERROR.
                Intent notLoaded = rec.last(p + "broadcast.PLAYLIST_NOT_LOADED");
                assertEquals(files[f], notLoaded.getStringExtra(X + "FILENAME"));
                assertEquals(expected[f], notLoaded.getStringExtra(X + "STATUS"));
            }
        }
    }

    @Test
    public void cancelReportsCancelledWork() throws Exception {
        for (int i = 0; i < 3; i++) {
            String p = prefix(i);
            TestSupport.Recorder rec = new TestSupport.Recorder(app, p + "broadcast.ERROR");
            call(i, i == 2 ? "setSharedPlaylist" : "setCurrentPlaylist", template(i));
            IntentService service = start(i);
            // The cancel reaches the expander this instance has made; the next EXPAND reports it.
            TestSupport.deliver(service, expand(i, "a.json"));
            TestSupport.deliver(service, new Intent(p + "action.CANCEL"));
            // Counting first lets the next assertion prove that the second EXPAND sends exactly
            // one ERROR.
            int errors = rec.received.size();
            TestSupport.deliver(service, expand(i, "a.json"));
            assertEquals(errors + 1, rec.received.size());
            assertEquals("CANCELLED_EXPANDING", rec.last(p + "broadcast.ERROR").getStringExtra(X + "STATUS"));
            assertEquals("id" + i, rec.last(p + "broadcast.ERROR").getStringExtra(X + "PLAYLIST_ID"));
            // The cancel also affects the next load, and CANCELLED_LOADING is the status left
            // stored.
            TestSupport.deliver(service, (Intent) call(i, "createLoadIntent", app, "a.json"));
            assertEquals("CANCELLED_LOADING", rec.last(p + "broadcast.ERROR").getStringExtra(X + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, status(i));
        }
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws Exception {
        for (int i = 0; i < 3; i++) {
            String p = prefix(i);
            // The preferences file is named after the action prefix without its last character;
            // for example "x.y." gives "x.y".
            SharedPreferences prefs = app.getSharedPreferences(p.substring(0, p.length() - 1), 0);
            // This expects that nothing has been stored yet in this test.
            assertEquals(PlaylistStatus.UNKNOWN, status(i));
            for (PlaylistStatus s : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING,
                    PlaylistStatus.SAVING}) {
                // commit() writes synchronously, so the reads just below already see the new
                // value.
                prefs.edit().putString("STATUS", s.name()).commit();
                assertEquals(s, status(i));
                // The expected results by status: LOADING gives false, true, false; EXPANDING
                // gives true, true, true; SAVING gives false, false, true.
                assertEquals(s == PlaylistStatus.EXPANDING, call(i, "isExpanding", app));
                assertEquals(s != PlaylistStatus.SAVING, call(i, "isLoadingOrExpanding", app));
                assertEquals(s != PlaylistStatus.LOADING, call(i, "isSavingOrExpanding", app));
            }
        }
    }

    /**
     * Takes the first declared method with the name, at any visibility, and invokes it with no
     * receiver, so it works only for static methods; overloads are not told apart.
     */
    private static Object call(int i, String name, Object... args) throws Exception {
        for (Method m : MANAGERS[i].getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The prefix names the manager's actions, its broadcasts and, minus its last character, its
     * preferences file.
     */
    private static String prefix(int i) throws Exception {
        return (String) call(i, "getActionPrefix");
    }

    @SuppressWarnings("unchecked")
    private static IntentService start(int i) {
        // create() runs onCreate, which gives the IntentService the worker looper that
        // TestSupport.idle drains; intents are then handed in through deliver rather than
        // startService.
        return (IntentService) Robolectric.buildService((Class<? extends Service>) MANAGERS[i]).create().get();
    }

    private PlaylistStatus status(int i) throws Exception {
        return (PlaylistStatus) call(i, i == 2 ? "readStatus" : "getStatus", app);
    }

    private static Playlist current(int i) throws Exception {
        return (Playlist) call(i, i == 2 ? "getSharedPlaylist" : "getCurrentPlaylist");
    }

    private static Intent expand(int i, String filename) throws Exception {
        return new Intent(prefix(i) + "action.EXPAND").putExtra(X + "FILES_RES_ID", ARRAYS[i][0])
                .putExtra(X + "TITLES_RES_ID", ARRAYS[i][1]).putExtra(X + "DESCRIPTIONS_RES_ID", ARRAYS[i][2])
                .putExtra(X + "TRACK_TYPES_RES_ID", ARRAYS[i][3]).putExtra(X + "FILENAME", filename)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * A new object on every call, so the tests compare playlists as text through describe, never
     * by identity.
     */
    private static Playlist template(int i) {
        Playlist template = new Playlist("id" + i, "name" + i);
        template.title = "title";
        template.creator = "creator";
        template.description = "description";
        template.category = "category";
        return template;
    }

    /** The template with one track per entry of the manager's four arrays, as text. */
    private String expected(int i) {
        String[][] a = new String[4][];
        for (int k = 0; k < 4; k++) a[k] = app.getResources().getStringArray(ARRAYS[i][k]);
        Playlist playlist = template(i);
        // Track t combines entry t of all four arrays, so the arrays must be the same length; if
        // one is shorter than the files array, this loop throws.
        for (int t = 0; t < a[0].length; t++) playlist.tracks.add(new AudioItem(a[0][t], a[1][t], a[2][t], a[3][t]));
        // Fails when the arrays hold zero or one entry, so the comparison always covers several
        // tracks.
        assertTrue(a[0].length > 1);
        return describe(playlist);
    }

    private static String describe(Playlist p) {
        // Header fields and each track's url, title, description and type are joined with "|" and
        // ","; a null field appears as "null", so even missing fields must match.
        StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.title + "|" + p.creator + "|"
                + p.description + "|" + p.category);
        for (AudioItem t : p.tracks) s.append("|").append(t.url).append(",").append(t.title).append(",")
                .append(t.description).append(",").append(t.type);
        return s.toString();
    }
}
