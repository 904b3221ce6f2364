/*
 * Drives the cache's downloads through the screen's context menu on row 1, through direct calls on
 * the AudioCacheService the host bound, and through started-service intents. It then checks the
 * files on disk, the cache states, the menu titles and the local broadcasts the cache sends. Waits
 * go through Host.runUntil; its result is asserted, so a condition that never comes true within
 * the limit fails the test instead of passing silently. The last test works on two AudioCacheMap
 * objects alone, with no service, to pin down merge and how file names resolve in the cache
 * folder. The server counts requests per path, which lets tests tell a file played from the cache
 * from one fetched again.
 */
package oblanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import oblanix.host.Host;
import oblanix.host.StubServer;

/**
 * Job 10: download, download and play, cancel and delete from the track's context menu, with the
 * cache kept in its file; and the cache's rules.
 */
public class CacheTest extends AppTestCase {

    /**
     * The address behind row 1, the track whose download most tests start and check.
     */
    private static final String REMOTE = "http://localhost:" + StubServer.PORT + "/files/remote_tone.wav";

    /**
     * Looked up on every call rather than kept in a field, because
     * cacheIsSavedAndLoadedByANewService replaces the bound service midway and the lambdas that
     * poll must reach the new one.
     */
    private static AudioCacheService cacheService() {
        return Host.service(AudioCacheService.class);
    }

    /**
     * The cache service's local broadcasts of that action, from now on.
     */
    private static List<Intent> received(String action) {
        // The returned list fills as broadcasts arrive, so a test calls this before the action it
        // waits on and then polls the list; anything sent before the call is not in it.
        List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // A filter matches only when it holds every category the intent names, so adding
        // CATEGORY_DEFAULT lets it also take broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    /**
     * Starts the download as the user does, from row 1's menu, and fails if the service has not
     * marked the address cached within ten seconds; the activity is handed back so calls chain as
     * downloadRemote(launch()).
     */
    private static Audio56026 downloadRemote(Audio56026 activity) {
        chooseContextItem(activity, 1, "Download");
        assertTrue(Host.runUntil(() -> cacheService().isCached(REMOTE), 10000));
        return activity;
    }

    @Test
    public void downloadKeepsTheFileInTheCacheFolder() {
        Audio56026 activity = downloadRemote(launch());

        File file = new File(cacheService().getFilePath(REMOTE));
        // The file must sit directly in the folder AudioCacheMap.EMPTY reports, keep the .wav
        // suffix and be exactly as long as the tone the server sends.
        assertEquals(new File(AudioCacheMap.EMPTY.getDirectory()), file.getParentFile());
        assertTrue(file.getName().endsWith(".wav"));
        assertEquals(StubServer.toneWav(660, 3).length, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService().getItem(REMOTE).state);
        // Once downloaded, the row's menu offers deleting the file instead of downloading it.
        List<String> titles = contextTitles(activity, 1);
        assertTrue(titles.contains("Delete download"));
        assertFalse(titles.contains("Download"));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        Audio56026 activity = launch();
        chooseContextItem(activity, 1, "Download and play");
        AudioService audioService = Host.service(AudioService.class);

        // Only the menu choice is made here; playback must then start by itself and use the cached
        // copy of the remote address.
        assertTrue(Host.runUntil(() -> audioService.isPlaying(), 10000));
        assertEquals(REMOTE, audioService.getCurrentItem().uri);
        assertTrue(cacheService().isCached(REMOTE));
        // Played from the file: the track was fetched once, by the download
        assertFalse(audioService.isStreaming());
        assertEquals(1, server.requestCount("/files/remote_tone.wav"));
    }

    @Test
    public void deleteDownloadRemovesTheFile() {
        Audio56026 activity = downloadRemote(launch());
        File file = new File(cacheService().getFilePath(REMOTE));

        chooseContextItem(activity, 1, "Delete download");

        // The file's removal and the entry's change are polled separately, since neither need be
        // done when the menu choice returns.
        assertTrue(Host.runUntil(() -> !file.exists(), 10000));
        assertTrue(Host.runUntil(() -> !cacheService().isCached(REMOTE), 10000));
        assertTrue(contextTitles(activity, 1).contains("Download"));
    }

    @Test
    public void cacheIsSavedAndLoadedByANewService() {
        // Registered before the download so the save that follows it is caught.
        List<Intent> saved = received("oblanix.app.AudioCache.broadcast.SAVED");
        downloadRemote(launch());
        assertTrue(Host.runUntil(() -> !saved.isEmpty(), 10000));
        AudioCacheService oldService = cacheService();

        // Ends the activity and the host's services, then clears the static maps and binds fresh
        // services as a new process would, so the entry can only come back from the saved file.
        controller.pause().stop().destroy();
        Host.tearDown();
        startProcess();
        launch();

        // A different service object turning isCached true shows the entry was read from the file,
        // not carried over in memory.
        assertNotSame(oldService, cacheService());
        assertTrue(Host.runUntil(() -> cacheService().isCached(REMOTE), 10000));

        // Shown again, the screen checks the loaded entries against the files and keeps them
        controller.pause().stop().restart().resume();
        Audio56026 activity = controller.get();
        Host.run(100);
        AtomicBoolean synced = new AtomicBoolean();
        // A marker task on AsyncTask.SERIAL_EXECUTOR runs after every task queued there before it,
        // so once the flag is set any work the restart queued on that executor has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> synced.set(true));
        assertTrue(Host.runUntil(synced::get, 10000));
        assertTrue(cacheService().isCached(REMOTE));
        assertTrue(contextTitles(activity, 1).contains("Delete download"));
    }

    @Test
    public void aRequestForACachedFileLeavesNoNotificationAfterTheNextDownload() {
        downloadRemote(launch());
        // Registered after the first download, so only broadcasts from the two requests below are
        // counted.
        List<Intent> downloaded = received("oblanix.app.AudioCache.broadcast.DOWNLOADED");

        // Asking again for a track already cached still answers true; this request must not keep
        // the service in the foreground.
        assertTrue(cacheService().startDownload(REMOTE));
        cacheService().startDownload("http://localhost:" + StubServer.PORT + "/files/episode1.wav");

        assertTrue(Host.runUntil(() -> !downloaded.isEmpty(), 10000));
        // Robolectric's service shadow reports whether stopForeground was called; after the
        // episode's download it must have been.
        assertTrue(shadowOf(cacheService()).isForegroundStopped());
    }

    @Test
    public void aChangeMadeWhileTheCacheIsBeingSavedIsSavedNext() throws Exception {
        launch();
        AudioCacheService service = cacheService();
        Application app = RuntimeEnvironment.getApplication();
        // The app's private file named by the service's current cache file name, which saveCache
        // writes.
        File file = app.getFileStreamPath(service.currentFileName);
        List<Intent> saved = received("oblanix.app.AudioCache.broadcast.SAVED");
        // QUEUED is set before the save, so the written file must hold it.
        service.cacheMap.setStatus(REMOTE, CacheItem.CacheState.QUEUED);
        service.saveCache(service.currentFileName);
        // Delivers the service starts pending on the host, so the save that saveCache began can
        // run.
        Host.deliverStartedServices();
        // The saver has written; its answer waits for the main thread, where the status changes
        for (int wait = 0; wait < 2000 && (!file.exists() || !new String(Files.readAllBytes(file.toPath())).contains("QUEUED")); wait++) {
            Thread.sleep(5);
        }
        // The sleeps around the change put ERROR after the file was written but before the saver's
        // answer is handled on the main thread.
        Thread.sleep(5);
        service.cacheMap.setStatus(REMOTE, CacheItem.CacheState.ERROR);
        Thread.sleep(5);
        // Exactly one SAVED broadcast so far, from the save above.
        assertTrue(Host.runUntil(() -> saved.size() == 1, 10000));

        // A save asked only if something changed must still write here, because ERROR came after
        // the first save had taken its data; a second SAVED and ERROR in the file show it did.
        app.startService(new Intent("oblanix.app.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra("oblanix.app.extra.ONLY_IF_CHANGED", true));
        assertTrue(Host.runUntil(() -> saved.size() == 2, 10000));
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("ERROR"));
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownload() {
        Audio56026 activity = launch();
        AudioCacheService service = cacheService();
        Application app = RuntimeEnvironment.getApplication();
        // Starts a download of the live address directly on the service; the wait below for data
        // in its .part file shows it is running before the next download is asked for.
        app.startService(new Intent("oblanix.app.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("oblanix.app.extra.FROM_URI", Host.LIVE_URL));
        assertTrue(Host.runUntil(() -> new File(service.getFilePath(Host.LIVE_URL) + ".part").length() > 0, 10000));
        File part = new File(service.getFilePath(Host.LIVE_URL) + ".part");

        // The remote track waits behind the stream, and its menu offers to cancel it
        chooseContextItem(activity, 1, "Download");
        // With the stream running, the remote track waits in QUEUED instead of starting.
        Host.run(200);
        assertEquals(CacheItem.CacheState.QUEUED, service.cacheMap.getStatus(REMOTE));
        chooseContextItem(activity, 1, "Cancel download");
        // The stream's cancel, as the screen sends it
        app.startService(new Intent("oblanix.app.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra("oblanix.app.extra.FROM_URI", Host.LIVE_URL)
                .putExtra("oblanix.app.extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra("oblanix.app.extra.AUDIO_CACHE_FILENAME", service.currentFileName));

        // Both the running and the queued download must end in CANCELLED.
        assertTrue(Host.runUntil(() -> service.cacheMap.getStatus(Host.LIVE_URL) == CacheItem.CacheState.CANCELLED
                && service.cacheMap.getStatus(REMOTE) == CacheItem.CacheState.CANCELLED, 10000));
        // The server's listener count dropping to zero shows the stream's connection was closed.
        assertTrue(Host.runUntil(() -> server.currentListeners() == 0, 10000));
        // Neither the partial file nor a finished file may be left behind.
        assertFalse(part.exists());
        assertFalse(new File(service.getFilePath(Host.LIVE_URL)).exists());
        // The queued download was cancelled before it ever reached the server.
        assertEquals(0, server.requestCount("/files/remote_tone.wav"));
        assertTrue(contextTitles(activity, 1).contains("Download"));
    }

    @Test
    public void downloaderRefusesAWebPageAndAMissingFile() {
        launch();
        // Registered before both downloads start, so the two errors arrive in start order.
        List<Intent> errors = received("oblanix.app.AudioCache.broadcast.ERROR");
        String page = "http://localhost:" + StubServer.PORT + "/files/page.html";
        String missing = "http://localhost:" + StubServer.PORT + "/files/missing.wav";

        cacheService().startDownload(page);
        cacheService().startDownload(missing);

        assertTrue(Host.runUntil(() -> errors.size() == 2, 10000));
        // The reason travels in the FILE extra: the page is refused by its content type, the
        // missing file by its HTTP status.
        assertEquals("Unacceptable content type text/html", errors.get(0).getStringExtra("oblanix.app.extra.FILE"));
        assertEquals("HTTP 404 Not Found", errors.get(1).getStringExtra("oblanix.app.extra.FILE"));
        // Each refused address is left in ERROR, not cached, with no file on disk.
        for (String uri : new String[] {page, missing}) {
            assertEquals(CacheItem.CacheState.ERROR, cacheService().getItem(uri).state);
            assertFalse(cacheService().isCached(uri));
            assertFalse(new File(cacheService().getFilePath(uri)).exists());
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        launch();
        Application app = RuntimeEnvironment.getApplication();
        // A path inside the cache folder, but under a name the running service's map does not
        // hold.
        String path = cacheService().cacheMap.getDirectory() + "/other.wav";
        // Creates the folder, which need not exist yet before any download.
        new File(path).getParentFile().mkdirs();
        List<Intent> downloaded = received("oblanix.app.AudioCache.broadcast.DOWNLOADED");
        // Started straight on FileDownloader and naming another cache file, so the result must be
        // written to that file, not to the running service's map.
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra("oblanix.app.extra.FROM_URI", REMOTE)
                .putExtra("oblanix.app.extra.TO_PATH", path)
                .putExtra("oblanix.app.extra.AUDIO_CACHE_FILENAME", "other_cache.dat"));

        // Told once the updater has saved that file
        assertTrue(Host.runUntil(() -> !downloaded.isEmpty(), 10000));
        assertEquals(REMOTE, downloaded.get(0).getStringExtra("oblanix.app.extra.FROM_URI"));
        // A map built without a deletion callback, used here only to read back what the updater
        // saved.
        AudioCacheMap other = new AudioCacheMap(null);
        try (FileInputStream in = new FileInputStream(app.getFileStreamPath("other_cache.dat"))) {
            other.read(in);
        }
        assertTrue(other.isCached(REMOTE));
        // The full path given in TO_PATH is stored as given.
        assertEquals(path, other.getFilePath(REMOTE));
        // The running service's own map never learns of this download.
        assertFalse(cacheService().hasItem(REMOTE));
    }

    @Test
    public void mergeTakesDownloadsAndFileNamesResolveInTheCacheFolder() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The callback gets each deleted file's key, path and whether deletion succeeded; key and
        // result are recorded.
        AudioCacheMap here = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + success));
        AudioCacheMap there = new AudioCacheMap(null);
        // Four keys cover merge's cases: a downloaded only there, b downloaded here but queued
        // there, c only queued there, d downloaded on both sides under different file names.
        here.setStatus("a", CacheItem.CacheState.ERROR);
        there.setFileName("a", "a.wav");
        there.setDownloaded("a", true);
        here.setFileName("b", "b.wav");
        here.setDownloaded("b", true);
        there.setStatus("b", CacheItem.CacheState.QUEUED);
        there.setStatus("c", CacheItem.CacheState.QUEUED);
        here.setFileName("d", "d1.wav");
        here.setDownloaded("d", true);
        there.setFileName("d", "d2.wav");
        there.setDownloaded("d", true);
        // The other side's file for d is created so merge has a real duplicate to delete.
        File duplicate = new File(there.getFilePath("d"));
        duplicate.getParentFile().mkdirs();
        duplicate.createNewFile();

        here.merge(there);
        // Deletion is polled because the callback may come after merge returns.
        assertTrue(Host.runUntil(() -> !deleted.isEmpty(), 10000));

        // The download from the other map replaces a's error, and its bare file name resolves
        // inside this map's folder.
        assertTrue(here.isCached("a"));
        assertEquals(here.getDirectory() + "/a.wav", here.getFilePath("a"));
        // Here's download of b wins over there's queued state, which leaves b with status NONE,
        // while c's status, known only there, is taken as it is.
        assertTrue(here.isCached("b"));
        assertEquals(CacheItem.CacheState.NONE, here.getStatus("b"));
        assertEquals(CacheItem.CacheState.QUEUED, here.getStatus("c"));
        // For d the file here is kept and the other side's copy is removed.
        assertEquals(here.getDirectory() + "/d1.wav", here.getFilePath("d"));
        assertFalse(duplicate.exists());
        // Exactly one deletion, for d, and it succeeded.
        assertEquals("[d true]", deleted.toString());
        // A file name, as the screen passes an item's one, stands for itself in the folder
        assertEquals(here.getFilePath("a"), here.getFilePath(here.getItem("a").fileName));
    }
}
