/*
 * Drives AudioCacheService under Robolectric against a local HTTP server, with a local receiver
 * recording every broadcast. Services that the code under test starts do not run on their own.
 * settle() plays Android's part: it idles the main looper and runs each started IntentService
 * synchronously until none is left, so assertions see the whole chain of replies. The tests cover
 * downloading, refusing HTML, deleting, eviction, binding, saving and loading, merging an old
 * cache file, and downloads that finish after the service has switched cache files.
 */
package com.cymevo.djdangdutkoplooffline;

import static com.cymevo.djdangdutkoplooffline.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Served for every path not starting with /page; downloaded files are compared with it byte
     * for byte.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    /**
     * Every recorded broadcast in arrival order, status changes included; actions() filters those
     * out.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MEDIA_MOUNTED is the state that StorageHelper.isWritable counts as writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Any AsyncTask's background step runs at once on the calling thread. Its result step is
        // still posted to the main looper, which settle idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A /page path answers with an HTML content type, which lets refusesAnHtmlAnswer and
            // the switch test produce a failed download.
            boolean html = exchange.getRequestURI().getPath().startsWith("/page");
            byte[] body = html ? "<html></html>".getBytes(StandardCharsets.UTF_8) : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {ACTION_STATUS_CHANGE, ACTION_DOWNLOADED, ACTION_ALREADY_IN_CACHE,
                ACTION_SAVED, ACTION_LOADED, ACTION_DELETED, ACTION_ERROR})
            filter.addAction(action);
        // The replies add CATEGORY_DEFAULT, and a filter matches an intent only if it lists all of
        // the intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Destroys every service that a test created and did not remove itself.
        for (ServiceController<AudioCacheService> controller : controllers) controller.destroy();
        server.stop(0);
    }

    private AudioCacheService startService() {
        // The service is only created; commands reach it by calling onStartCommand directly.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    private void command(AudioCacheService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
        settle();
    }

    /** Android's part: delivers the broadcasts and starts each service that was started. */
    @SuppressWarnings("unchecked")
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // The idle after each worker delivers its replies, and any service they start is picked up
        // on the next turn of the loop.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                // The unchecked cast assumes that every service started during a test is an
                // IntentService, such as FileDownloader or the cache workers.
                Class<? extends IntentService> worker = (Class<? extends IntentService>)
                        Class.forName(started.getComponent().getClassName());
                Robolectric.buildIntentService(worker, started).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Status broadcasts are dropped so that tests can compare exact lists of outcome actions.
        for (Intent intent : broadcasts) if (!ACTION_STATUS_CHANGE.equals(intent.getAction())) actions.add(intent.getAction());
        return actions;
    }

    private static Intent download(String uri) {
        return new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri);
    }

    /**
     * Asserts that the download finished before returning the cache path of its file.
     */
    private String downloadedFile(AudioCacheService service, String uri) throws Exception {
        command(service, download(uri));
        assertTrue(service.isDownloaded(uri));
        return service.getPath(uri);
    }

    @Test
    public void downloadsIntoTheCacheAndSendsAutoplay() throws Exception {
        AudioCacheService service = startService();
        // The autoplay intent is an app broadcast, which the shadow records apart from the local
        // broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        command(service, download(base + "a/song.mp3").putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay));
        // This URI has the same last segment, song.mp3, under another folder; the test expects a
        // separate path while the first keeps the plain file name.
        service.download(base + "b/song.mp3");
        settle();

        String first = service.getPath(base + "a/song.mp3");
        String second = service.getPath(base + "b/song.mp3");
        assertNotEquals(first, second);
        assertEquals("song.mp3", service.getFileName(base + "a/song.mp3"));
        for (String path : new String[] {first, second}) assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(base + "b/song.mp3").status);
        assertEquals(List.of(ACTION_DOWNLOADED, ACTION_DOWNLOADED), actions());
        // Local broadcasts never go through the application's sendBroadcast, so the first recorded
        // app broadcast is the autoplay.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for a downloaded URI must answer ALREADY_IN_CACHE, and by then the
        // service must be out of the foreground.
        command(service, download(base + "a/song.mp3"));
        assertEquals(ACTION_ALREADY_IN_CACHE, broadcasts.get(broadcasts.size() - 1).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesAnHtmlAnswer() {
        AudioCacheService service = startService();
        command(service, download(base + "page.mp3"));

        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "page.mp3").status);
        assertFalse(service.isDownloaded(base + "page.mp3"));
        assertEquals(List.of(ACTION_ERROR), actions());
        // The error must name the failed URI in EXTRA_FILE and the refused content type in its
        // message.
        assertEquals(base + "page.mp3", last(ACTION_ERROR).getStringExtra(EXTRA_FILE));
        assertTrue(last(ACTION_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        // FileDownloader refuses before opening the target, so no file is left at the item's path.
        assertFalse(new File(service.getPath(base + "page.mp3")).exists());
    }

    @Test
    public void deletesADownloadedFile() throws Exception {
        AudioCacheService service = startService();
        String path = downloadedFile(service, base + "gone.mp3");
        command(service, new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, base + "gone.mp3"));

        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(base + "gone.mp3"));
        assertEquals(path, last(ACTION_DELETED).getStringExtra(EXTRA_TO_PATH));
    }

    @Test
    public void aFullCacheDeletesItsOldestFile() throws Exception {
        AudioCacheService service = startService();
        String oldest = downloadedFile(service, base + "oldest.mp3");
        // Relies on the service's cache holding defaultCapacity() items. The downloaded URI plus
        // that many new ones passes the capacity by one, so the downloaded URI, the oldest, is
        // evicted and its file deleted.
        for (int i = 0; i < defaultCapacity(); i++) service.setStatus("uri" + i, CacheItem.Status.QUEUED);
        settle();

        assertFalse(service.hasItem(base + "oldest.mp3"));
        assertFalse(new File(oldest).exists());
        assertEquals(oldest, last(ACTION_DELETED).getStringExtra(EXTRA_TO_PATH));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundCallerReachesTheServiceAndHearsStatusChanges() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        // onBind hands back a ServiceBinder, and getService returns the service the controller
        // built.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();

        service.setStatusCode("song", CacheItem.Status.QUEUED.code);
        // Expected to have no effect, since the status is QUEUED, not READY.
        service.replaceStatus("song", CacheItem.Status.READY.code, CacheItem.Status.ERROR);
        // This matches QUEUED, so CANCELLED is set, giving the second of exactly two status
        // broadcasts.
        service.replaceStatus("song", CacheItem.Status.QUEUED.code, CacheItem.Status.CANCELLED);
        settle();

        assertEquals(CacheItem.Status.CANCELLED, service.getItem("song").status);
        assertEquals(2, broadcasts.size());
        assertEquals("CANCELLED", broadcasts.get(1).getStringExtra(EXTRA_STATUS));
        assertEquals("song", broadcasts.get(1).getStringExtra(EXTRA_FILE));
        // The cache folder must lie under external storage.
        assertTrue(service.getCacheDirectory().startsWith(Environment.getExternalStorageDirectory().getPath()));
    }

    /** Saves a cache file holding one downloaded URI, left by a service that has since stopped. */
    private String savedCacheFile(String filename, String uri) throws Exception {
        AudioCacheService old = startService();
        old.switchToFile(filename, false);
        settle();
        String path = downloadedFile(old, uri);
        command(old, new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, filename));
        assertEquals(ACTION_SAVED, actions().get(actions().size() - 1));
        assertTrue(app.getFileStreamPath(filename).exists());
        // Removed from controllers so that tearDown does not destroy it a second time.
        controllers.remove(controllers.size() - 1).destroy();
        settle();
        registerMap(filename, null); // as after a restart of the app
        // Clears the setup's broadcasts so that the calling test sees only its own.
        broadcasts.clear();
        return path;
    }

    private Intent last(String action) {
        // Searches newest first and fails the test when the action was never broadcast.
        for (int i = broadcasts.size() - 1; i >= 0; i--) if (action.equals(broadcasts.get(i).getAction())) return broadcasts.get(i);
        throw new AssertionError("no " + action);
    }

    @Test
    public void savesAndASecondServiceLoadsTheCache() throws Exception {
        String path = savedCacheFile("saved.cache", base + "kept.mp3");
        AudioCacheService service = startService();
        // With true, the test expects exactly one LOADED and the downloaded URI back with the same
        // path.
        service.switchToFile("saved.cache", true);
        settle();

        assertEquals(List.of(ACTION_LOADED), actions());
        assertTrue(service.isDownloaded(base + "kept.mp3"));
        assertEquals(path, service.getPath(base + "kept.mp3"));
    }

    @Test
    public void loadingAMissingCacheFileIsAnError() {
        AudioCacheService service = startService();
        // AudioCacheLoader answers a missing file with FILE_NOT_FOUND; the test expects the
        // service to report it as ACTION_ERROR alone.
        command(service, new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "missing.cache"));

        assertEquals(List.of(ACTION_ERROR), actions());
    }

    @Test
    public void mergesAnOldCacheFileAndDeletesIt() throws Exception {
        savedCacheFile("old.cache", base + "old.mp3");
        AudioCacheService service = startService();
        service.switchToFile("new.cache", false);
        service.setStatus("live", CacheItem.Status.QUEUED);
        // Runs the loader by hand with the merge flag, which the loader copies into its reply. The
        // test expects the old items merged into the live cache beside its own, the live map still
        // registered under new.cache, old.cache unregistered and deleted, and a not-found flag
        // stored for old.cache.
        Robolectric.buildIntentService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA_FILENAME, "old.cache").putExtra(EXTRA_MERGE_AND_DELETE, true)).create().handleIntent();
        settle();

        assertTrue(service.isDownloaded(base + "old.mp3"));
        assertTrue(service.hasItem("live"));
        assertSame(service.cache, lookupMap("new.cache"));
        assertNull(lookupMap("old.cache"));
        assertFalse(app.getFileStreamPath("old.cache").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean(EXTRA_NOT_FOUND_KEY_PREFIX + "old.cache", false));
    }

    @Test
    public void downloadsThatEndAfterASwitchAreRecordedInTheirOwnFileAndEndOnce() {
        AudioCacheService service = startService();
        service.switchToFile("first.cache", false);
        // Clears the list so that each getNextStartedService below returns the downloader that its
        // request started.
        shadowOf(app).clearStartedServices();
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        List<Intent> downloaders = new ArrayList<>();
        for (Intent request : new Intent[] {download(base + "held.mp3").putExtra(EXTRA_AUTOPLAY, true)
                .putExtra(EXTRA_AUTOPLAY_INTENT, autoplay), download(base + "page.mp3"), download(base + "late.mp3")}) {
            service.onStartCommand(request, 0, 1);
            downloaders.add(shadowOf(app).getNextStartedService());
        }
        // The switch happens while all three downloads are still pending.
        service.switchToFile("second.cache", false);
        // Puts held.mp3 in the new cache, so only late.mp3 is missing from it when the downloads
        // end.
        service.setStatus(base + "held.mp3", CacheItem.Status.QUEUED);
        // Discards services that the switch started, so settle runs only what the finished
        // downloads trigger.
        shadowOf(app).clearStartedServices();
        // Each downloader runs to its end here, and its broadcasts wait until settle idles the
        // looper.
        for (Intent downloader : downloaders) Robolectric.buildIntentService(FileDownloader.class, downloader).create().handleIntent();
        settle();

        // The test expects late.mp3 to be recorded only for first.cache, both in its registered
        // map and in its file.
        assertFalse(service.hasItem(base + "late.mp3"));
        assertTrue(lookupMap("first.cache").isDownloaded(base + "late.mp3"));
        assertTrue(app.getFileStreamPath("first.cache").exists());
        assertEquals(base + "late.mp3", last(ACTION_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        // There are two DOWNLOADED actions, for held.mp3 and late.mp3, because page.mp3 fails, and
        // the autoplay fires once.
        assertEquals(2, actions().stream().filter(ACTION_DOWNLOADED::equals).count());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.AUTOPLAY".equals(i.getAction())).count());
        assertTrue(shadowOf(service).isForegroundStopped());
        // A new request for page.mp3 after all of that must still end in ERROR.
        command(service, download(base + "page.mp3"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "page.mp3").status);
    }
}
