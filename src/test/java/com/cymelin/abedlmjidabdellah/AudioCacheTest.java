/*
 * Robolectric tests of AudioCacheService, driven both by Intents that carry the service's action
 * and extra names and by its direct methods. Results are checked through the local broadcasts it
 * sends, its item lookups and the files it leaves. Each test starts from TestSupport.reset(), with
 * a local audio host serving fixed files and a recorder of the cache's broadcasts; tearDown closes
 * the host. Several tests switch the service's current map file to check which map file a save,
 * load, merge or finished download lands in.
 */
package com.cymelin.abedlmjidabdellah;

import static com.cymelin.abedlmjidabdellah.TestSupport.PREFIX;
import static com.cymelin.abedlmjidabdellah.TestSupport.app;
import static com.cymelin.abedlmjidabdellah.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of each broadcast action the cache sends; the broadcast's name is appended to it.
     */
    private static final String CACHE = PREFIX + "AudioCache.broadcast.";
    private TestSupport.AudioHost host;
    private AudioCacheService cache;
    private TestSupport.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        // Gives a fresh process state, with no maps in memory, as the restart in
        // cacheMapIsSavedAndLoaded relies on.
        TestSupport.reset();
        host = new TestSupport.AudioHost();
        cache = TestSupport.service(AudioCacheService.class);
        // Recording starts before any service work, so the first broadcasts of a test are not
        // missed.
        broadcasts = TestSupport.Broadcasts.of(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR",
            CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED", CACHE + "STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * An explicit service intent for the named cache action, with the source URL in the FROM_URI
     * extra.
     */
    private static Intent action(String action, String from) {
        return new Intent(PREFIX + "AudioCache.action." + action, null, app(), AudioCacheService.class)
            .putExtra(PREFIX + "extra.FROM_URI", from);
    }

    /** Downloads the file through the DOWNLOAD action and gives its path in the cache. */
    private String download(String url) throws Exception {
        app().startService(action("DOWNLOAD", url));
        // DOWNLOADED carries both the source URL and the cached file's path.
        Intent downloaded = broadcasts.take(CACHE + "DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        return downloaded.getStringExtra(PREFIX + "extra.TO_PATH");
    }

    /**
     * Every status broadcast for one key, in order of receipt, as names: the key travels in the
     * FILE extra and the status in STATUS.
     */
    private List<String> statusChanges(String key) {
        return broadcasts.received.stream()
            .filter(intent -> intent.getAction().equals(CACHE + "STATUS_CHANGE"))
            .filter(intent -> key.equals(intent.getStringExtra(PREFIX + "extra.FILE")))
            .map(intent -> intent.getStringExtra(PREFIX + "extra.STATUS")).collect(Collectors.toList());
    }

    @Test
    public void downloadCachesTheFileOnce() throws Exception {
        String url = host.url("tagged.mp3");
        String path = download(url);
        assertArrayEquals(TestSupport.AudioHost.TAGGED, Files.readAllBytes(new File(path).toPath()));
        // The cache directory lies inside the app's private files directory, so the file lies
        // under both.
        assertTrue(path.startsWith(cache.getCacheDirectory()));
        assertTrue(cache.getCacheDirectory().startsWith(app().getFilesDir().getPath()));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(url));
        assertTrue(cache.hasItem(url));
        assertTrue(cache.isItemCached(url));
        assertEquals(path, cache.getItemFilePath(url));
        // Once a download is complete its temp path and final path are the same.
        assertEquals(path, cache.getItemTempPath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
        // The notification of the download showed its progress, and went with it.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A repeated download of a cached URL returns true and answers ALREADY_IN_CACHE with the
        // same path. It fetches nothing and sets the item to READY rather than DOWNLOADED.
        assertTrue(cache.download(url));
        assertEquals(path, broadcasts.take(CACHE + "ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
        // No service start was queued for a URL already cached.
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedOrImpossibleDownloadsFail() throws Exception {
        String page = host.url("page.html");
        app().startService(action("DOWNLOAD", page));
        String message = broadcasts.take(CACHE + "ERROR").getStringExtra(PREFIX + "extra.FILE");
        // For a refused download the message travels in the FILE extra, unlike the delete error,
        // which uses ERROR_MESSAGE.
        assertTrue(message, message.startsWith("Unacceptable content type text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertFalse(cache.isItemCached(page));
        // The refused response leaves no file at the item's path.
        assertFalse(new File(cache.getItemFilePath(page)).exists());

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what NetworkUtils.isConnected reads as no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no network, startDownload returns false and queues no service start.
        assertFalse(cache.startDownload(host.url("untagged.mp3"), false, false, null));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = host.url("slow.mp3");
        assertTrue(cache.download(url));
        // The notification shows the progress of the first 8 KiB; the rest waits for release.
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // waitFor polls until exactly 8192 bytes are shown, proving the transfer is stuck at the
        // host's pause.
        waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification)
            .extras.getInt(Notification.EXTRA_PROGRESS) == 8192);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // A maximum above 8192 shows the full length is known and not yet reached.
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 8192);
        // The cancel runs while the transfer is still blocked; only then is the host released, so
        // the download sees the cancel as it resumes.
        cache.cancelDownload(url);
        TestSupport.runServices();
        host.release.countDown();
        waitFor(() -> statusChanges(url).contains("CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        assertFalse(cache.isItemCached(url));
        // The partly written file is removed.
        assertFalse(new File(cache.getItemFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesACachedFile() throws Exception {
        String url = host.url("tagged.mp3");
        String path = download(url);
        // Returns true for a cached file. DELETED carries its path, and the item stays known but
        // drops back to READY. A second call then returns false, since nothing is cached.
        assertTrue(cache.deleteCachedFile(url));
        assertEquals(path, broadcasts.take(CACHE + "DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemCached(url));
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
        assertFalse(cache.deleteCachedFile(url));

        // A path that can't be deleted: a folder with a file in it.
        String other = host.url("untagged.mp3");
        // The downloaded file is replaced by a directory of the same name holding a file, which
        // File.delete cannot remove.
        File folder = new File(download(other));
        folder.delete();
        new File(folder, "inside").mkdirs();
        app().startService(action("DELETE", other));
        // The failing path is formatted into unable_to_delete_file and sent in ERROR_MESSAGE, and
        // the item still counts as cached.
        assertEquals(app().getString(R.string.unable_to_delete_file, folder.getPath()),
            broadcasts.take(CACHE + "ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertTrue(cache.isItemCached(other));
    }

    @Test
    public void cacheMapIsSavedAndLoaded() throws Exception {
        // Set while no map file is current, and still in the map saved once a.json is chosen.
        cache.setItemStatus("added before a file", CacheItem.Status.READY);
        cache.setCurrentFile("a.json");
        String url = host.url("tagged.mp3");
        download(url);
        // The last download's end saves the map.
        assertEquals("a.json", broadcasts.take(CACHE + "SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(cache.hasItem("added before a file"));

        Intent onlyIfChanged = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app(), AudioCacheService.class)
            .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        // Called directly with start id 1: with nothing changed since the last save, an
        // only-if-changed save starts no further work.
        cache.onStartCommand(onlyIfChanged, 0, 1);
        assertNull(shadowOf(app()).peekNextStartedService());
        // Without ONLY_IF_CHANGED the map is saved even though nothing changed.
        app().startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app(), AudioCacheService.class));
        broadcasts.take(CACHE + "SAVED");

        // A new process: no maps in memory.
        TestSupport.reset();
        broadcasts = TestSupport.Broadcasts.of(CACHE + "LOADED");
        // The restarted service knows nothing until its current file is set and loaded.
        AudioCacheService restarted = TestSupport.service(AudioCacheService.class);
        restarted.setCurrentFile("a.json");
        broadcasts.take(CACHE + "LOADED");
        assertTrue(restarted.isItemCached(url));
        assertTrue(restarted.hasItem("added before a file"));
    }

    @Test
    public void changeWhileSavingIsSavedNextTime() throws Exception {
        // The first receiver of the saver's answer changes an item: a change made after the write,
        // on a later clock tick than the save's start.
        long[] started = new long[1];
        // Reset again so that this receiver is registered before the service exists, ahead of any
        // receiver the service registers.
        TestSupport.reset();
        IntentFilter saverAnswer = new IntentFilter(PREFIX + "AudioCacheSaver.broadcast.SAVED");
        saverAnswer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                while (System.currentTimeMillis() <= started[0]) Thread.yield();
                cache.setItemStatus("changed while saving", CacheItem.Status.ERROR);
            }
        }, saverAnswer);
        cache = TestSupport.service(AudioCacheService.class);
        broadcasts = TestSupport.Broadcasts.of(CACHE + "SAVED");
        cache.setCurrentFile("a.json");
        cache.setItemStatus("before", CacheItem.Status.ERROR);
        Intent onlyIfChanged = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app(), AudioCacheService.class)
            .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        cache.onStartCommand(onlyIfChanged, 0, 1);
        // Taken right after the save is requested; until it is set, the array holds 0.
        started[0] = System.currentTimeMillis();
        broadcasts.take(CACHE + "SAVED");
        // The first save's file lacks the change made as that save answered.
        assertFalse(AudioCacheMap.read(app().getFileStreamPath("a.json"), 10).contains("changed while saving"));

        // A second only-if-changed save, with start id 2, writes, because the change is newer than
        // the first save's start.
        cache.onStartCommand(onlyIfChanged, 0, 2);
        broadcasts.take(CACHE + "SAVED");
        assertTrue(AudioCacheMap.read(app().getFileStreamPath("a.json"), 10).contains("changed while saving"));
    }

    @Test
    public void mergeAndDeleteFileTakesInAnotherFile() throws Exception {
        // A separate map file holding one completed item with a path of its own.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFilePath("from b", "/b/file.tmp");
        other.setCompleted("from b", true);
        other.write(app().getFileStreamPath("b.json"));
        cache.setCurrentFile("a.json");
        // Lets the work started by setCurrentFile run before the merge.
        TestSupport.runServices();

        cache.mergeAndDeleteFile("b.json");
        // LOADED names the merged file, not the current one.
        assertEquals("b.json", broadcasts.take(CACHE + "LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(cache.isItemCached("from b"));
        // The merged item keeps the path written in b.json.
        assertEquals("/b/file.tmp", cache.getItemFilePath("from b"));
        waitFor(() -> !app().getFileStreamPath("b.json").exists());
        // Merging a file that is gone queues no service start.
        cache.mergeAndDeleteFile("b.json");
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void loadOfAFileNotCurrentLetsItBeLoadedAgain() throws Exception {
        new AudioCacheMap(10, null).write(app().getFileStreamPath("mapOne"));
        AudioCacheMap onDisk = new AudioCacheMap(10, null);
        // Both map files start empty; mapTwo is rewritten later with an item.
        onDisk.write(app().getFileStreamPath("mapTwo"));
        cache.setCurrentFile("mapOne");
        assertEquals("mapOne", broadcasts.take(CACHE + "LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        // The loader's own answer marks the end of the read of mapTwo, requested while mapOne is
        // current.
        TestSupport.Broadcasts loader = TestSupport.Broadcasts.of(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        Intent load = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, app(), AudioCacheService.class);
        app().startService(new Intent(load).putExtra(PREFIX + "extra.FILENAME", "mapTwo"));
        loader.take(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        cache.setCurrentFile("mapTwo");

        onDisk.setFilePath("on disk", "/two/file.tmp");
        onDisk.setCompleted("on disk", true);
        onDisk.write(app().getFileStreamPath("mapTwo"));
        // LOAD_CACHE with no FILENAME loads the current file. Its LOADED names mapTwo, and the map
        // holds the item written after the earlier read, so that read was not kept as mapTwo's
        // load.
        app().startService(load);
        assertEquals("mapTwo", broadcasts.take(CACHE + "LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(cache.isItemCached("on disk"));
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedInIt() throws Exception {
        cache.setCurrentFile("a.json");
        String url = host.url("tagged.mp3");
        assertTrue(cache.download(url));
        // Switching files while the download runs: the finished download is recorded in a.json,
        // the file current when it started, and not in the map now in memory.
        cache.setCurrentFile("b.json");
        Intent downloaded = broadcasts.take(CACHE + "DOWNLOADED");
        String path = downloaded.getStringExtra(PREFIX + "extra.TO_PATH");
        assertFalse(cache.hasItem(url));
        AudioCacheMap saved = AudioCacheMap.read(app().getFileStreamPath("a.json"), 10);
        assertTrue(saved.isCached(url));
        assertEquals(path, saved.getFilePath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
    }

    @Test
    public void eldestItemPastCapacityIsDeleted() throws Exception {
        String url = host.url("tagged.mp3");
        String path = download(url);
        // The downloaded item plus getDefaultCacheSize() new keys is one more than the default
        // capacity, so the eldest, the downloaded URL, is evicted. Its file is deleted, and
        // DELETED carries both the URL and the path.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setItemProgressAndStatus("key " + i, i, CacheItem.Status.READY);
        }
        Intent deleted = broadcasts.take(CACHE + "DELETED");
        assertEquals(url, deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasItem(url));
        // Later items survive with the progress they were given: key 7 was set to 7.
        assertEquals(7, cache.getItem("key 7").progress);
    }
}
