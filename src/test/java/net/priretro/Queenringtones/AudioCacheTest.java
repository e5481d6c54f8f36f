/*
 * Tests AudioCacheService under Robolectric against a local ClipServer. The tests drive the
 * service both by starting it with action intents and by calling it directly. They check the
 * outcome through the broadcasts it sends, its items' statuses, the files on disk and its
 * notifications. Each test gets a fresh Host, server and service, and setUp records the listed
 * broadcasts into a list that the helpers poll. tearDown closes the server, which also releases
 * any response still held.
 */
package net.priretro.Queenringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String ACTION = "net.priretro.Queenringtones.AudioCache.action.";
    private static final String BROADCAST = "net.priretro.Queenringtones.AudioCache.broadcast.";
    private static final String EXTRA = "net.priretro.Queenringtones.extra.";

    private Host host;
    private ClipServer server;
    private AudioCacheService cache;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws IOException {
        host = new Host();
        server = new ClipServer();
        cache = host.service(AudioCacheService.class);
        broadcasts = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
                BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent intent(String action) {
        return new Intent(ACTION + action, null, host.app, AudioCacheService.class);
    }

    /**
     * Polls until a recorded broadcast for the key is found, scanning the whole list each time and
     * keeping the last match. An earlier broadcast for the same key can therefore satisfy a later
     * wait.
     */
    private Intent await(final String action, final String key) {
        final Intent[] found = new Intent[1];
        host.await(action + " of " + key, () -> {
            for (Intent intent : broadcasts) {
                if ((BROADCAST + action).equals(intent.getAction()) && (key.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                        || key.equals(intent.getStringExtra(EXTRA + "FILENAME"))))
                    found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Starts a DOWNLOAD and blocks until its DOWNLOADED broadcast arrives, returning the cached
     * path from TO_PATH.
     */
    private String download(String url) {
        host.start(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        return await("DOWNLOADED", url).getStringExtra(EXTRA + "TO_PATH");
    }

    private void awaitStatus(final String url, final CacheItem.Status status) {
        host.await(url + " " + status, () -> cache.getItem(url).status == status);
    }

    /**
     * held.wav sends its first half and then waits on the latch. While it is held, the
     * notification progress must read exactly CLIP.length / 2, that is 40000 / 2 = 20000 bytes,
     * and the item must be DOWNLOADING.
     */
    @Test
    public void downloadFetchesTheClipShowsProgressAndSendsAutoplay() throws IOException {
        final String url = server.url("/held.wav");
        PendingIntent autoplay = PendingIntent.getActivity(host.app, 0,
                new Intent(host.app, Audioplayer_1592481879_6cc846a2d6.class), PendingIntent.FLAG_IMMUTABLE);
        host.start(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The item is QUEUED right after the start intent returns, before any bytes arrive.
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(url).status);

        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.await("progress", () -> {
            Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return (notification != null) && (notification.extras.getInt(Notification.EXTRA_PROGRESS) == ClipServer.CLIP.length / 2);
        });
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(url).status);
        server.release.countDown();

        // The cached file is named after the last path segment of the URL (held.wav), inside the
        // cache directory.
        String path = await("DOWNLOADED", url).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(cache.getFilePath(url), path);
        assertEquals(new File(cache.getCacheDirectory(), "held.wav").getPath(), path);
        assertArrayEquals(ClipServer.CLIP, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
        assertTrue(cache.isCached(url));
        // AUTOPLAY with its intent makes the finished download start an activity.
        assertNotNull(shadowOf(host.app).getNextStartedActivity());

        // A second DOWNLOAD of a cached clip answers with ALREADY_IN_CACHE and the same path.
        host.start(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        assertEquals(path, await("ALREADY_IN_CACHE", url).getStringExtra(EXTRA + "TO_PATH"));
        // Only a download that runs shows the downloading notification.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    /**
     * page.wav answers 200 with text/html and no body, and missing.wav answers 404. Both must end
     * as ERROR with no file and not cached.
     */
    @Test
    public void htmlAnswerAndMissingClipAreErrorsThatLeaveNoFile() {
        for (String url : new String[] {server.url("/page.wav"), server.url("/missing.wav")}) {
            host.start(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
            awaitStatus(url, CacheItem.Status.ERROR);
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertFalse(cache.isCached(url));
        }
    }

    /**
     * absent.wav would get a 404 from the server, so a DOWNLOADED broadcast with the file's three
     * bytes unchanged shows that the existing file was taken as is.
     */
    @Test
    public void fileAlreadyOnDiskCountsAsDownloaded() throws IOException {
        String url = server.url("/absent.wav");
        File file = new File(cache.getCacheDirectory(), "absent.wav");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        host.start(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        assertEquals(file.getPath(), await("DOWNLOADED", url).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
    }

    /**
     * Cancels while the response is held. pump runs the service's pending work before the latch
     * lets the server thread finish. The status must then become CANCELLED and the partial file
     * must be gone.
     */
    @Test
    public void cancelDownloadStopsTheRunningDownload() {
        String url = server.url("/held.wav");
        host.start(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        awaitStatus(url, CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(url);
        host.pump();
        server.release.countDown();
        awaitStatus(url, CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    /**
     * With no active network, download returns false and no foreground notification is posted.
     */
    @Test
    public void withNoNetworkDownloadIsRefused() {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(server.url("/clip.wav"), false, false, null));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = server.url("/clip.wav");
        String path = download(url);
        host.start(intent("DELETE").putExtra(EXTRA + "FROM_URI", url));
        await("DELETED", url);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
    }

    /**
     * The item is stored with position 3 and its flag set, and both must come back after the saved
     * map is loaded by a new service instance.
     */
    @Test
    public void savedCacheLoadsBackInANewService() {
        cache.setItemStatusAt("http://127.0.0.1/a.wav", 3, CacheItem.Status.DOWNLOADED);
        cache.setItemFlag("http://127.0.0.1/a.wav", true);
        host.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        await("SAVED", "saved");

        // A new process: no service, no map in memory.
        host.destroy(AudioCacheService.class);
        // Clears the in-memory registration of "saved", so the new service has to read the file.
        AudioCacheService.registerCacheMap("saved", null);
        cache = host.service(AudioCacheService.class);
        cache.selectFile("saved");
        await("LOADED", "saved");
        CacheItem item = cache.getItem("http://127.0.0.1/a.wav");
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(3, item.position);
        assertTrue(item.hasFile);
    }

    /**
     * Each name selected keeps its own map, and selecting another name saves the current one.
     * Items set in "second" never appear in "first". preload("first") merges the saved map into
     * the selected one, so "second" then holds both "one" and "two", and the file "first" is
     * deleted afterwards.
     */
    @Test
    public void selectFileKeepsEachMapAndPreloadMergesASavedOne() {
        // The first selection takes in what the map held before any was selected.
        cache.setItemStatus("zero", CacheItem.Status.DOWNLOADED);
        cache.selectFile("first");
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem("zero").status);
        cache.setItemStatus("one", CacheItem.Status.READY);
        // The later status replaces READY, so "first" is saved with "one" DOWNLOADED.
        cache.setItemStatus("one", CacheItem.Status.DOWNLOADED);
        cache.selectFile("second");
        await("SAVED", "first");
        cache.setItemStatus("two", CacheItem.Status.QUEUED);
        assertFalse(cache.isDownloaded("one"));

        cache.selectFile("first");
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem("one").status);
        assertFalse(cache.isDownloaded("two"));
        cache.selectFile("second");
        assertFalse(cache.isDownloaded("one"));

        cache.preload("first");
        await("LOADED", "first");
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem("one").status);
        assertEquals(CacheItem.Status.QUEUED, cache.getItem("two").status);
        host.await("the preloaded file deleted", () -> !host.app.getFileStreamPath("first").exists());
    }

    /**
     * The map is switched while held.wav is still downloading. The finished download must be
     * recorded in the file of "before", with the full clip on disk, and not in the current map
     * "after".
     */
    @Test
    public void downloadEndingAfterItsMapWasSwitchedAwayIsWrittenIntoThatMap() throws IOException {
        String url = server.url("/held.wav");
        cache.selectFile("before");
        host.start(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        awaitStatus(url, CacheItem.Status.DOWNLOADING);
        cache.selectFile("after");
        server.release.countDown();

        await("DOWNLOADED", url);
        assertFalse(cache.isDownloaded(url));
        CacheItem item = AudioCacheMap.read(host.app.getFileStreamPath("before"), 10).getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.hasFile);
        assertArrayEquals(ClipServer.CLIP, Files.readAllBytes(new File(item.filePath).toPath()));
    }

    /**
     * After the download, getCapacity() more items are added, giving capacity + 1 items. The clip,
     * being the eldest, gets a DELETED broadcast and its file is removed.
     */
    @Test
    public void pastTheCapacityTheEldestClipIsDeleted() {
        String url = server.url("/clip.wav");
        String path = download(url);
        for (int i = 0; i < AudioCacheService.getCapacity(); i++)
            cache.setItemStatus("http://127.0.0.1/" + i + ".wav", CacheItem.Status.QUEUED);
        await("DELETED", url);
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(url));
    }
}
