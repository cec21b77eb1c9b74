/*
 * Launches the two AudioplayerActivity screens under Robolectric and acts as the host for the
 * playlist-manager IntentService each one starts, recording the actions it asks for. Rows are read
 * straight from the RecyclerView under the content view. tap and longPress join the screen's
 * background threads (request and tagLookup) and idle the main looper, then check the started
 * AudioService intent or the dialogs. Playlist files come from TestSupport.Server and track tags
 * from ShadowMediaMetadataRetriever.
 */
package com.welverio.syakirdaulay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The two player screens list their playlist, play a tapped track (resolving playlist files
 * first) and show a long-pressed track's info.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private static final String A1 = "http://127.0.0.1/audio/track1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The actions the screen asked its playlist manager for, without the prefix. */
    private final List<String> asked = new ArrayList<>();
    /**
     * Every screen launched in a test, kept so destroyScreens can tear each one down.
     */
    private final List<ActivityController<?>> launched = new ArrayList<>();

    /** Destroyed screens unregister, so the next test's broadcasts do not reach them. */
    @After
    public void destroyScreens() {
        for (ActivityController<?> screen : launched) screen.destroy();
    }

    /** Launches the screen and, playing the host, runs what it asks its manager. */
    private <A extends AudioplayerActivity> A launch(Class<A> screen, Class<? extends IntentService> manager) {
        // asked is cleared first, so it reflects only this launch.
        asked.clear();
        ActivityController<A> controller = Robolectric.buildActivity(screen).setup();
        launched.add(controller);
        A activity = controller.get();
        // One manager instance takes every intent the screen started, in order, until none is
        // left.
        IntentService service = Robolectric.buildService(manager).create().get();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The pattern strips everything up to the last dot, so an action such as a.b.LOAD is
            // recorded as LOAD.
            asked.add(intent.getAction().replaceAll(".*\\.", ""));
            TestSupport.deliver(service, intent);
        }
        return activity;
    }

    private Audioplayer_1587751021_3a4e84c713 launch1021() {
        return launch(Audioplayer_1587751021_3a4e84c713.class, Audioplayer_1587751021_3a4e84c713_PlaylistManager.class);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView row(AudioplayerActivity activity, int position) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The list is the content view's first child; getChildAt returns null past the last
        // laid-out row, which is where rows stops.
        return (TextView) ((RecyclerView) content.getChildAt(0)).getChildAt(position);
    }

    private static List<String> rows(AudioplayerActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; row(activity, i) != null; i++) titles.add(row(activity, i).getText().toString());
        return titles;
    }

    /** Taps the row and returns the URL the screen had AudioService play, or null. */
    private String tap(AudioplayerActivity activity, int position) throws InterruptedException {
        row(activity, position).performClick();
        // request is the screen's background thread for the tap; joining it before idling lets its
        // posted result run on the main thread.
        activity.request.join();
        idle();
        Intent play = shadowOf(app).getNextStartedService();
        // A null return means the screen started no playback, as for a playlist with no entries or
        // one that failed to load.
        if (play == null) return null;
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        return play.getStringExtra(AudioService.EXTRA_URL);
    }

    /** Long-presses the row: dialog 3 shows until the tag lookup ends, then is removed. */
    private static void longPress(AudioplayerActivity activity, int position) throws InterruptedException {
        row(activity, position).performLongClick();
        // When the screen started no lookup thread, no progress dialog is expected and the check
        // goes straight to idling.
        Thread lookup = activity.tagLookup;
        if (lookup != null) {
            Dialog progress = shadowOf(activity).getDialogById(3);
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            lookup.join();
        }
        idle();
        assertNull(shadowOf(activity).getDialogById(3));
    }

    /** The text of the info dialog (2) showing. */
    private static String infoText(AudioplayerActivity activity) {
        // Fails with a ClassCastException or NullPointerException if no AlertDialog has id 2.
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void screensListTheirArraysThenTheSavedFile() {
        check(Audioplayer_1587751021_3a4e84c713.class, Audioplayer_1587751021_3a4e84c713_PlaylistManager.class,
                R.array.Audioplayer_1587751021_3a4e84c713_titles, Audioplayer_1587751021_3a4e84c713.FILENAME);
        check(Audioplayer_1587751022_922a903596.class, Audioplayer_1587751022_922a903596_PlaylistManager.class,
                R.array.Audioplayer_1587751022_922a903596_titles, Audioplayer_1587751022_922a903596.FILENAME);
    }

    private void check(Class<? extends AudioplayerActivity> screen, Class<? extends IntentService> manager,
                       int titles, String filename) {
        List<String> expected = Arrays.asList(app.getResources().getStringArray(titles));
        assertEquals(expected, rows(launch(screen, manager)));
        // On the first launch no saved file exists yet, so the manager is asked to LOAD and then
        // EXPAND, after which the file is on disk.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), asked);
        assertTrue(new File(app.getFilesDir(), filename).exists());
        // launched again, it loads the saved file and expands nothing
        assertEquals(expected, rows(launch(screen, manager)));
        assertEquals(Arrays.asList("LOAD"), asked);
    }

    @Test
    public void tapOnAudioTrackPlaysItsUrl() throws Exception {
        // Row 0 of the first screen is a plain track, so tapping it plays its URL without fetching
        // anything.
        assertEquals(A1, tap(launch1021(), 0));
    }

    @Test
    public void tapOnPlaylistFilePlaysItsFirstEntryOrShowsTheMessage() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            Audioplayer_1587751021_3a4e84c713 first = launch1021();
            // Row 2 is pointed at the local server. The M3U has a comment line and a blank line
            // before two entries, and only the first entry is played.
            AudioItem m3u = first.tracks.get(2);
            m3u.url = server.serve("/a.m3u", 200, "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:-1,One\n\nhttp://127.0.0.1/one.mp3\nhttp://127.0.0.1/two.mp3\n".getBytes());
            assertEquals("http://127.0.0.1/one.mp3", tap(first, 2));

            // An M3U holding only its header has no entries, so nothing plays and the toast names
            // the URL.
            m3u.url = server.serve("/empty.m3u", 200, "audio/x-mpegurl", "#EXTM3U\n".getBytes());
            assertNull(tap(first, 2));
            assertEquals(app.getString(R.string.playlist_has_no_entries, m3u.url), ShadowToast.getTextOfLatestToast());

            // The server has no handler for this path, so loading fails and the load-error toast
            // shows.
            m3u.url = server.url("/missing.m3u");
            assertNull(tap(first, 2));
            assertEquals(app.getString(R.string.unable_to_load_playlist, m3u.url), ShadowToast.getTextOfLatestToast());

            Audioplayer_1587751022_922a903596 second = launch(Audioplayer_1587751022_922a903596.class,
                    Audioplayer_1587751022_922a903596_PlaylistManager.class);
            // In the PLS file, File1 gives the first entry; the Title1 line is not taken as a URL.
            second.tracks.get(1).url = server.serve("/b.pls", 200, "audio/x-scpls",
                    "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1/three.mp3\nTitle1=Three\nFile2=http://127.0.0.1/four.mp3\n".getBytes());
            assertEquals("http://127.0.0.1/three.mp3", tap(second, 1));
            second.tracks.get(1).url = server.serve("/empty.pls", 200, "audio/x-scpls", "[playlist]\n".getBytes());
            assertNull(tap(second, 1));
            // An empty PLS plays nothing, and the toast text includes its path.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("/empty.pls"));
        }
    }

    @Test
    public void longPressShowsTheTrackTags() throws Exception {
        // Tags are registered for A1 before launch, so the lookup on row 0 finds them.
        ShadowMediaMetadataRetriever.addMetadata(A1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(A1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
        ShadowMediaMetadataRetriever.addMetadata(A1, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre C");
        Audioplayer_1587751021_3a4e84c713 activity = launch1021();
        longPress(activity, 0);
        // With tags, the text lists Title, Artist, Album, Genre and then URL, one per line.
        assertEquals("Title: Track one\nArtist: Artist A\nAlbum: Album B\nGenre: Genre C\nURL: " + A1, infoText(activity));
    }

    @Test
    public void infoWithoutTagsShowsTitleAndUrlAndUnreadableTagsTheToast() throws Exception {
        Audioplayer_1587751022_922a903596 activity = launch(Audioplayer_1587751022_922a903596.class,
                Audioplayer_1587751022_922a903596_PlaylistManager.class);
        // a playlist file has no tags to read
        longPress(activity, 1);
        // Without tags, only Title and Path show; the label is Path here, where it was URL in the
        // tagged case.
        assertEquals("Title: Stream two\nPath: http://127.0.0.1/audio/stream2.pls", infoText(activity));
        // an audio file without tags
        longPress(activity, 0);
        assertEquals("Title: Track three\nPath: http://127.0.0.1/audio/track3.mp3", infoText(activity));

        // An exception registered for A1's data source makes the tag read fail, so no info dialog
        // shows and the toast appears instead.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(A1), new IllegalArgumentException());
        Audioplayer_1587751021_3a4e84c713 first = launch1021();
        longPress(first, 0);
        assertNull(shadowOf(first).getDialogById(2));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
