/*
 * Robolectric tests for the playlist manager service, driven by feeding it request intents and
 * recording the local broadcasts it sends back. Each request goes through onHandleIntent, after
 * which the main looper is idled so queued broadcasts reach the recorder before the assertions
 * read them. The shared current playlist is cleared before every test, and savedPlaylist writes a
 * file first for tests that must load from disk. The tests cover saving and loading, expanding,
 * cancelling, stored status flags, rejected files and requests missing their inputs.
 */
package com.cymevo.djdangdutkoplooffline;

import static com.cymevo.djdangdutkoplooffline.Audioplayer_1602632252_114f30c875_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.cymevo.djdangdutkoplooffline.PlaylistManager.extra.";
    /**
     * Broadcast names are built from the manager's own action prefix, so they match whatever
     * getActionPrefix returns.
     */
    private static final String BROADCAST = getActionPrefix() + "broadcast.";

    private Application app;
    /**
     * Holds broadcasts in arrival order; last() reads the newest, and the list is cleared only
     * where a test does it itself.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is shared state that a previous test may have left set, so each
        // test begins with none.
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String what : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(BROADCAST + what);
        // An intent's categories must all appear in the filter, so adding the default category
        // keeps broadcasts that carry it matchable.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Unregistering keeps receivers from earlier tests from piling up and recording into stale
        // lists.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private static Intent action(String what) {
        return new Intent(getActionPrefix() + "action." + what);
    }

    /**
     * Uses a caller-held instance so anything the service keeps between requests, such as a
     * pending cancel, carries over to the next call.
     */
    private void handle(Audioplayer_1602632252_114f30c875_PlaylistManager manager, Intent intent) {
        manager.onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so without idling the recorder
        // would still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh service for every request, so no state carries over from earlier calls.
     */
    private void handle(Intent intent) {
        Robolectric.buildIntentService(Audioplayer_1602632252_114f30c875_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws on an empty list, so a call that broadcast nothing fails the test at this point.
     */
    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("koplo", "Koplo");
        builder.description = "Best of";
        builder.sortOrder = 3;
        return builder.addTracks(new String[] {"x.mp3"}, new String[] {"X"}, new String[] {"Track X"}, new String[] {"audio"}).build();
    }

    private void savedPlaylist(String filename) {
        setCurrentPlaylist(playlist());
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", filename));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", last().getAction());
        // Clearing the playlist after the save means a later load can only succeed by reading the
        // file back.
        setCurrentPlaylist(null);
    }

    @Test
    public void savesAndLoadsAPlaylist() {
        savedPlaylist("koplo.json");
        handle(createLoadIntent(app, "koplo.json"));

        assertEquals(BROADCAST + "PLAYLIST_LOADED", last().getAction());
        assertEquals("koplo", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getCurrentPlaylist();
        // Loading also hands the very same object to AudioService, not a copy.
        assertSame(loaded, AudioService.playlist);
        assertEquals("Best of", loaded.description);
        assertEquals(3, loaded.sortOrder);
        assertEquals(1, loaded.tracks.size());
        assertEquals("Track X", loaded.tracks.get(0).description);
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() {
        setCurrentPlaylist(playlist());
        handle(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));

        // Broadcast order matters here: the expand reports first and the save that follows comes
        // last.
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", last().getAction());
        Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals("Best of", expanded.description);
        assertEquals(2, expanded.tracks.size());
        assertEquals("koplo_2.mp3", expanded.tracks.get(1).file);
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void cancelEndsTheLoadOrExpandThatRuns() {
        savedPlaylist("cancel.json");
        Audioplayer_1602632252_114f30c875_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1602632252_114f30c875_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand on the same instance that then handles the load.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        handle(manager, createLoadIntent(app, "cancel.json"));
        assertEquals(BROADCAST + "ERROR", last().getAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        assertNull(getCurrentPlaylist());

        Playlist current = playlist();
        setCurrentPlaylist(current);
        broadcasts.clear();
        // The cancel still applies to this second request on the same instance, and this expand is
        // given no resource ids.
        handle(manager, action("EXPAND"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(BROADCAST + "ERROR", last().getAction());
        // A cancelled expand leaves the current playlist as the same object.
        assertSame(current, getCurrentPlaylist());
    }

    @Test
    public void statusTellsWhatTheManagerIsDoing() {
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        // Status lives in shared preferences named after the action prefix without its trailing
        // dot, under the key STATUS; commit writes synchronously so readStatus sees it.
        app.getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(isExpanding(app));
        assertTrue(isLoadingOrExpanding(app));
        assertTrue(isSavingOrExpanding(app));
    }

    @Test
    public void aStaleMissingOrBrokenFileIsNotLoaded() throws Exception {
        savedPlaylist("stale.json");
        // Sleeping 20 ms makes the saved file older than the 10 ms maximum age passed below.
        Thread.sleep(20);
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "stale.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

        handle(createLoadIntent(app, "missing.json"));
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

        // Malformed JSON checks that a parse failure is reported, stored as the status, and leaves
        // no playlist.
        try (java.io.OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{ not json".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        handle(createLoadIntent(app, "bad.json"));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void requestsWithoutTheirInputsAreErrors() {
        // setUp cleared the playlist and no resource ids are given, so the expand has nothing to
        // work with.
        handle(action("EXPAND"));
        assertEquals(BROADCAST + "ERROR", last().getAction());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));

        setCurrentPlaylist(playlist());
        handle(action("SAVE"));
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));

        // The playlist set above does not make a load without a filename succeed.
        handle(action("LOAD"));
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
    }
}
