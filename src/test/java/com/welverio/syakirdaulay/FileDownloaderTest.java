/*
 * Runs FileDownloader directly. Each request is an intent with the source URL, the target path and
 * a timestamp, and TestSupport.deliver runs it while a Recorder collects the broadcasts. A local
 * server serves a seeded 5 MiB body or custom handlers. The tests check the written files, the
 * order and extras of the broadcasts, MIME and status errors, and how cancel intents act on a
 * running and a queued download.
 */
package com.welverio.syakirdaulay;

import static com.welverio.syakirdaulay.AudioCacheService.EXTRA_ACCEPT_HEADER;
import static com.welverio.syakirdaulay.AudioCacheService.EXTRA_ERROR_MESSAGE;
import static com.welverio.syakirdaulay.AudioCacheService.EXTRA_FROM_URI;
import static com.welverio.syakirdaulay.AudioCacheService.EXTRA_OVERWRITE;
import static com.welverio.syakirdaulay.AudioCacheService.EXTRA_PROGRESS_BYTES;
import static com.welverio.syakirdaulay.AudioCacheService.EXTRA_TIMESTAMP;
import static com.welverio.syakirdaulay.AudioCacheService.EXTRA_TO_PATH;
import static com.welverio.syakirdaulay.AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES;
import static com.welverio.syakirdaulay.FileDownloader.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** FileDownloader started with intents downloads from a local server, reports and fails. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * 5 MiB, enough for more than one progress broadcast; setUp fills it from Random(1), so every
     * run sends the same bytes.
     */
    private final byte[] body = new byte[5 * 1024 * 1024];
    private TestSupport.Server server;
    private FileDownloader service;
    private TestSupport.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(body);
        server = new TestSupport.Server();
        service = Robolectric.buildService(FileDownloader.class).create().get();
        // The recorder listens on the service's own context for the five downloader actions.
        recorder = new TestSupport.Recorder(service, BROADCAST_DOWNLOADING, BROADCAST_PROGRESS,
                BROADCAST_DOWNLOADED, BROADCAST_CANCELLED, BROADCAST_ERROR);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent request(String url, String toPath) {
        // Timestamp 42 must come back on every broadcast, which the first test checks.
        return new Intent(service, FileDownloader.class).putExtra(EXTRA_FROM_URI, url)
                .putExtra(EXTRA_TO_PATH, toPath).putExtra(EXTRA_TIMESTAMP, 42L);
    }

    @Test
    public void downloadsToFileAndFolderWithProgress() throws Exception {
        String url = server.serve("/dir/song.mp3", 200, "audio/mpeg", body);
        File folder = tmp.newFolder();
        File file = new File(folder, "out.mp3");

        // The target is a file path, so the body is written to exactly that file.
        TestSupport.deliver(service, request(url, file.getPath()));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(BROADCAST_DOWNLOADING, recorder.actions().get(0));
        assertEquals(BROADCAST_DOWNLOADED, recorder.actions().get(recorder.actions().size() - 1));
        // There is more than one progress broadcast, and the last one reports the full body
        // length.
        assertTrue(Collections.frequency(recorder.actions(), BROADCAST_PROGRESS) > 1);
        assertEquals(body.length, recorder.last(BROADCAST_PROGRESS).getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        for (Intent broadcast : recorder.received) {
            assertEquals(url, broadcast.getStringExtra(EXTRA_FROM_URI));
            assertEquals(42L, broadcast.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        assertEquals(file.getPath(), recorder.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));

        // The target is a folder, so the file takes the last segment of the URL path, song.mp3.
        TestSupport.deliver(service, request(url, folder.getPath()));
        File named = new File(folder, "song.mp3");
        assertArrayEquals(body, Files.readAllBytes(named.toPath()));
        assertEquals(named.getPath(), recorder.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertEquals(Arrays.asList("out.mp3", "song.mp3"), Arrays.asList(sorted(folder)));
    }

    @Test
    public void keepsExistingFileAndReportsErrors() throws Exception {
        File folder = tmp.newFolder();
        File kept = new File(folder, "kept.mp3");
        Files.write(kept.toPath(), new byte[] {1, 2, 3});
        String url = server.serve("/song.mp3", 200, "audio/mpeg", body);
        // With OVERWRITE false and an existing target, the file stays untouched and only
        // DOWNLOADED is sent, with no DOWNLOADING first.
        TestSupport.deliver(service, request(url, kept.getPath()).putExtra(EXTRA_OVERWRITE, false));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(kept.toPath()));
        assertEquals(Arrays.asList(BROADCAST_DOWNLOADED), recorder.actions());

        File file = new File(folder, "out.mp3");
        // The content type differs in case and carries a parameter, yet still matches text/html in
        // the unacceptable list.
        String html = server.serve("/page", 200, "Text/HTML; charset=utf-8", body);
        TestSupport.deliver(service, request(html, file.getPath())
                .putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html"))));
        assertTrue(recorder.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));

        String missing = server.serve("/missing", 404, "audio/mpeg", new byte[10]);
        TestSupport.deliver(service, request(missing, file.getPath()));
        // A 404 fails with the status in the message and the URL in the extras.
        assertTrue(recorder.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(missing, recorder.last(BROADCAST_ERROR).getStringExtra(EXTRA_FROM_URI));
        // The failed requests left no file behind; only kept.mp3 remains.
        assertEquals(Arrays.asList("kept.mp3"), Arrays.asList(sorted(folder)));

        // A null target path is refused with the invalid-parameters message.
        TestSupport.deliver(service, request(url, null));
        assertEquals(service.getString(R.string.error_invalid_parameters),
                recorder.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertFalse(recorder.actions().contains(BROADCAST_CANCELLED));
    }

    @Test
    public void sendsAcceptAndCancelStopsTheRunningDownload() throws Exception {
        // arrived trips when the slow request reaches the server, release lets the server answer,
        // and accept captures the request's Accept header.
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String[] accept = new String[1];
        server.http.createContext("/slow.mp3", exchange -> {
            accept[0] = exchange.getRequestHeaders().getFirst("Accept");
            arrived.countDown();
            try {
                // Waits at most 10 seconds, so the handler still ends if release never comes.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (Exception ignored) {
                // the client may stop reading
            }
        });
        String url = server.url("/slow.mp3");
        File file = new File(tmp.newFolder(), "slow.mp3");

        service.onStartCommand(request(url, file.getPath()).putExtra(EXTRA_ACCEPT_HEADER, "audio/*"), 0, 1);
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        assertEquals("audio/*", accept[0]);
        // A queued request, a cancel that matches nothing running, and a cancel with no extras,
        // which stops whatever runs; the queued request still runs after it.
        String next = server.serve("/next.mp3", 200, "audio/mpeg", new byte[3]);
        File nextFile = new File(file.getParentFile(), "next.mp3");
        service.onStartCommand(request(next, nextFile.getPath()), 0, 2);
        service.onStartCommand(new Intent(ACTION_CANCEL).putExtra(EXTRA_FROM_URI, next), 0, 3);
        service.onStartCommand(new Intent(ACTION_CANCEL), 0, 4);
        // With a queued request still pending, the service has not stopped itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
        release.countDown();
        // Waits until the downloader has worked through the cancels and the queued request.
        TestSupport.idle(service);

        // The slow download ends in CANCELLED with no progress; the queued one then runs in full.
        assertEquals(Arrays.asList(BROADCAST_DOWNLOADING, BROADCAST_CANCELLED, BROADCAST_DOWNLOADING,
                BROADCAST_PROGRESS, BROADCAST_DOWNLOADED), recorder.actions());
        assertEquals(url, recorder.last(BROADCAST_CANCELLED).getStringExtra(EXTRA_FROM_URI));
        assertEquals(next, recorder.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        // Only next.mp3 is in the folder, so the cancelled download left no partial file.
        assertEquals(Arrays.asList("next.mp3"), Arrays.asList(file.getParentFile().list()));
    }

    private static String[] sorted(File folder) {
        // File.list gives no fixed order, so the names are sorted before they are compared.
        String[] names = folder.list();
        Arrays.sort(names);
        return names;
    }
}
