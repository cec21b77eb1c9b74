/*
 * Drives AudioCacheService under Robolectric through onStartCommand and its bound methods. A local
 * HTTP server from TestSupport serves the tracks, and a Recorder collects the broadcasts. The
 * service does not run the helper services it starts (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater). Instead, play pulls each started intent off the shadow
 * application and delivers it, so each test decides when a download, save or load happens. setUp
 * clears the static cache map and the broadcast manager singleton before every test. cmd idles the
 * main looper after each command so that posted work and broadcasts land before the asserts.
 */
package com.welverio.syakirdaulay;

import static com.welverio.syakirdaulay.AudioCacheService.*;
import static com.welverio.syakirdaulay.CacheItem.Status.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache as the host runs it: AudioCacheService started with intents and bound, the
 * services it starts played by the test, tracks fetched from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The save and load actions, given as literal strings; cmd sends them like any other action.
     */
    private static final String SAVE = "com.welverio.syakirdaulay.AudioCache.action.SAVE_CACHE";
    private static final String LOAD = "com.welverio.syakirdaulay.AudioCache.action.LOAD_CACHE";
    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport.Server server;
    private TestSupport.Recorder rec;
    /**
     * The controller holds the created, bound service and svc holds the object its binder hands
     * back; start replaces both.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService svc;

    @Before
    public void setUp() throws IOException {
        // Both outlive a test in the same JVM.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Downloads need writable external storage; errorPaths switches this to read-only to check
        // that the download is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread, so work the service hands to them is finished by
        // the time cmd idles the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new TestSupport.Server();
        // The recorder listens for each broadcast action the service sends; tests read them back
        // with last and actions.
        rec = new TestSupport.Recorder(app, BROADCAST_STATUS_CHANGE, BROADCAST_DOWNLOADING,
                BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_LOADED, BROADCAST_SAVED,
                BROADCAST_ERROR, BROADCAST_DELETED);
        // Every test starts with a fresh, bound instance.
        start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Creates and binds a service instance; svc is what its ServiceBinder hands over. */
    @SuppressWarnings("unchecked")
    private void start() {
        controller = Robolectric.buildService(AudioCacheService.class).create().bind();
        // Calling onBind directly yields the binder without a ServiceConnection; the cast holds
        // only if the service's binder is a ServiceBinder.
        svc = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private void cmd(Intent intent) {
        svc.onStartCommand(intent, 0, 1);
        // Idling runs what onStartCommand posted, such as status broadcasts and notification
        // changes, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent dl(String url) {
        return new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url);
    }

    /** Plays the host: runs the next service of class c that was asked for, passing over others. */
    private <T extends IntentService> T play(Class<T> c) {
        Intent intent;
        // Takes started-service intents in order and drops those for other classes; if none match,
        // getNextStartedService returns null and the loop fails the test with a
        // NullPointerException.
        do intent = shadowOf(app).getNextStartedService();
        while (!c.getName().equals(intent.getComponent().getClassName()));
        // The helper is built with its own intent, then TestSupport.deliver hands it that intent
        // to handle.
        T service = Robolectric.buildService(c, intent).create().get();
        TestSupport.deliver(service, intent);
        return service;
    }

    private ShadowNotificationManager nm() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void downloadsTracksIntoTheCache() throws Exception {
        // Two tracks share one body; the second asks for autoplay with a broadcast PendingIntent
        // to fire once it is downloaded.
        byte[] body = "audio".getBytes();
        String a = server.serve("/a.mp3", 200, "audio/mpeg", body);
        String b = server.serve("/b.mp3", 200, "audio/mpeg", body);
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        cmd(dl(a));
        cmd(dl(b).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, pi));
        // Both queued downloads show a single notification while they wait.
        assertEquals(1, nm().size());
        // Each play runs one queued FileDownloader intent, so two calls finish both tracks.
        play(FileDownloader.class);
        play(FileDownloader.class);
        for (String url : asList(a, b)) {
            assertEquals(DOWNLOADED, svc.getItem(url).status);
            // Each file sits directly in the cache directory, not in a subfolder.
            assertEquals(svc.getCachePath(), new File(svc.getItemFilePath(url)).getParent());
            assertArrayEquals(body, Files.readAllBytes(new File(svc.getItemFilePath(url)).toPath()));
        }
        assertTrue(rec.actions().containsAll(asList(BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_STATUS_CHANGE)));
        // The first broadcast sent through the application is the autoplay PendingIntent firing.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // With nothing left to download, the service has left the foreground and removed its
        // notification.
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertEquals(0, nm().size());
        // A cached track is not fetched again, and leaves no notification up.
        cmd(dl(a));
        assertEquals(a, rec.last(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_FROM_URI));
        // A track already in the cache starts no FileDownloader.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, nm().size());
        // OVERWRITE fetches it again.
        File file = new File(svc.getItemFilePath(a));
        // One byte replaces the cached body, so the refetched file can be told apart from the old
        // one.
        Files.write(file.toPath(), new byte[1]);
        cmd(dl(a).putExtra(EXTRA_OVERWRITE, true));
        play(FileDownloader.class);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelDownloadEndsCancelled() throws Exception {
        // asked trips when the server receives the request; answer holds the response back until
        // the cancel has been sent.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        server.http.createContext("/slow.mp3", exchange -> {
            asked.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[3]);
            exchange.close();
        });
        String url = server.url("/slow.mp3");
        cmd(dl(url));
        Intent intent = shadowOf(app).getNextStartedService();
        // The downloader is started with onStartCommand rather than play, so its request is still
        // in flight while the test cancels it.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, intent).create();
        downloader.get().onStartCommand(intent, 0, 1);
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // cancelDownload starts another FileDownloader intent, which is handed to the same
        // downloader as start id 2 while the first request waits.
        svc.cancelDownload(url);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The server answers only after the cancel has reached the downloader.
        answer.countDown();
        // TestSupport.idle lets the downloader finish its pending work before the checks.
        TestSupport.idle(downloader.get());
        assertEquals(CANCELLED, svc.getItem(url).status);
        assertEquals("CANCELLED", rec.last(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
        // A cancelled download leaves no file at the item's path.
        assertFalse(new File(svc.getItemFilePath(url)).exists());
        assertEquals(0, nm().size());
    }

    private File cached(String key) throws IOException {
        // Makes an empty file at the key's cache path and flags the key as having its file, the
        // state a finished download leaves. createNewFile must succeed, so the file must not exist
        // beforehand.
        File file = new File(svc.getItemFilePath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        svc.setItemFlag(key, true);
        return file;
    }

    @Test
    public void deleteRemovesTheFile() throws IOException {
        File file = cached("http://127.0.0.1/d.mp3");
        cmd(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, "http://127.0.0.1/d.mp3"));
        assertFalse(file.exists());
        assertFalse(svc.hasCachedFile("http://127.0.0.1/d.mp3"));
        assertEquals(file.getPath(), rec.last(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        // A delete that finishes after the service is destroyed still completes.
        File late = cached("http://127.0.0.1/e.mp3");
        // Start id 2 and no idle, so the delete is still pending when destroy runs.
        svc.onStartCommand(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, "http://127.0.0.1/e.mp3"), 0, 2);
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(late.exists());
        assertEquals(late.getPath(), rec.last(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
    }

    @Test
    public void savesLoadsAndMerges() {
        // k1 gets size 10, READY and its file flag before the map is saved under the name a.
        svc.updateItem("k1", 10, READY);
        svc.setItemFlag("k1", true);
        cmd(new Intent(SAVE).putExtra(EXTRA_FILENAME, "a"));
        AudioCacheSaver saver = play(AudioCacheSaver.class);
        // The saver runs in the foreground with its own notification id and leaves it when done.
        assertEquals(R.id.audio_cache_saver_notification, shadowOf(saver).getLastForegroundNotificationId());
        assertTrue(shadowOf(saver).isForegroundStopped());
        assertEquals("a", rec.last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        // k2 is added only after a was written, so a holds k1 alone and b holds both keys.
        svc.updateItem("k2", 20, READY);
        cmd(new Intent(SAVE).putExtra(EXTRA_FILENAME, "b"));
        play(AudioCacheSaver.class);
        // A new instance reads "a" back from the file.
        controller.destroy();
        // Clearing the static caches makes the new instance read a from its file instead of
        // reusing the map still in memory.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        start();
        cmd(new Intent(LOAD).putExtra(EXTRA_FILENAME, "a"));
        play(AudioCacheLoader.class);
        // switchToFile makes the loaded a the current map for the queries that follow.
        svc.switchToFile("a");
        assertEquals(10, svc.getItem("k1").size);
        assertTrue(svc.hasCachedFile("k1"));
        assertFalse(svc.isItemTracked("k2"));
        // loadAndMerge adds b's entries to the current map, and k1 keeps its file flag through the
        // merge.
        svc.loadAndMerge("b");
        play(AudioCacheLoader.class);
        assertEquals(20, svc.getItem("k2").size);
        assertTrue(svc.hasCachedFile("k1"));
        assertEquals("b", rec.last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        // After the merge, app storage holds no file named b.
        assertFalse(app.getFileStreamPath("b").exists());
    }

    @Test
    public void downloadForAnotherFileIsWrittenByTheUpdater() throws IOException {
        String url = server.serve("/u.mp3", 200, "audio/mpeg", new byte[4]);
        // The download is queued while x is current and finishes after the switch to y. Its result
        // must still reach x's file, which an AudioCacheUpdater writes.
        svc.switchToFile("x");
        cmd(dl(url));
        svc.switchToFile("y");
        play(FileDownloader.class);
        AudioCacheUpdater updater = play(AudioCacheUpdater.class);
        assertTrue(shadowOf(updater).isForegroundStopped());
        // x is read back from app storage with AudioCacheMap.read to check that the stored entry
        // for the URL is marked downloaded.
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("x"), 9).isDownloaded(url));
        assertEquals(url, rec.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        assertEquals(0, nm().size());
    }

    @Test
    public void boundQueriesAnswerFromTheMap() {
        // An untracked key becomes tracked through the setters alone, with no download.
        assertFalse(svc.isItemTracked("k"));
        svc.setItemState("k", QUEUED);
        svc.setItemSize("k", 7);
        svc.setItemFlag("k", true);
        CacheItem item = svc.getItem("k");
        assertEquals(QUEUED, item.status);
        assertEquals(7, item.size);
        assertTrue(svc.hasCachedFile("k") && svc.isItemTracked("k"));
        assertEquals(svc.getItemFilePath("k"), item.filePath);
        assertTrue(item.filePath.startsWith(svc.getCachePath() + "/"));
        // The status change is broadcast through posted work, so the looper is idled before the
        // last broadcast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("QUEUED", rec.last(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
        // The file name stays the same for a key in another instance.
        String path = item.filePath;
        // start makes a new instance without clearing caches, and the path for k must come out the
        // same.
        start();
        assertEquals(path, svc.getItemFilePath("k"));
    }

    @Test
    public void fullCacheDropsTheLeastRecentlyUsedFile() {
        // A map built with 2 and null is registered as small and made current; after three
        // downloads, the first track is the one evicted.
        AudioCacheService.registerCache("small", new AudioCacheMap(2, null));
        svc.switchToFile("small");
        String[] urls = new String[3];
        for (int n = 0; n < 3; n++) {
            urls[n] = server.serve("/" + n, 200, "audio/mpeg", new byte[9]);
            cmd(dl(urls[n]));
            play(FileDownloader.class);
        }
        assertFalse(new File(svc.getItemFilePath(urls[0])).exists());
        assertFalse(svc.isItemTracked(urls[0]));
        assertTrue(new File(svc.getItemFilePath(urls[1])).exists() && svc.hasCachedFile(urls[2]));
        assertEquals(urls[0], rec.last(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
    }

    @Test
    public void errorPaths() {
        // A cache file that is not there
        cmd(new Intent(LOAD).putExtra(EXTRA_FILENAME, "none"));
        play(AudioCacheLoader.class);
        assertNotNull(rec.last(BROADCAST_ERROR));
        // A download that fails: an HTML page is refused
        String html = server.serve("/page", 200, "text/html", new byte[3]);
        cmd(dl(html));
        play(FileDownloader.class);
        assertEquals(ERROR, svc.getItem(html).status);
        assertTrue(rec.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(html, rec.last(BROADCAST_ERROR).getStringExtra(EXTRA_FILE));
        assertEquals(0, nm().size());
        // Storage that cannot be written: nothing starts, no notification
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        cmd(dl(server.url("/none.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, nm().size());
        // The refused URL is not added to the map either.
        assertFalse(svc.isItemTracked(server.url("/none.mp3")));
    }
}
