/*
 * Runs playlist jobs on a background worker thread: it loads a playlist from a file, expands the
 * current playlist with tracks from string-array resources, and saves the current playlist to a
 * file. Callers send LOAD, EXPAND, SAVE or CANCEL intents, and onHandleIntent handles the queued
 * ones one at a time. Results go out as local broadcasts. The static currentPlaylist links the
 * steps: a successful load or expand sets it, and expand and save read it, so an expand needs an
 * earlier load or setCurrentPlaylist. Each step's status is written to a field for broadcasts and
 * to shared preferences, so other components can query it with readStatus.
 */
package com.cymevo.djdangdutkoplooffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.cymevo.djdangdutkoplooffline.PlaylistStatus.*;

public class Audioplayer_1602632252_114f30c875_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.cymevo.djdangdutkoplooffline.Audioplayer_1602632252_114f30c875";

    /**
     * The service receives these actions. CANCEL is acted on in onStartCommand before it reaches
     * the work queue.
     */
    private static final String ACTION_LOAD = PACKAGE + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED_BC = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BC = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED_BC = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED_BC = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR_BC = PACKAGE + ".PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.cymevo.djdangdutkoplooffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cymevo.djdangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.cymevo.djdangdutkoplooffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.cymevo.djdangdutkoplooffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.cymevo.djdangdutkoplooffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cymevo.djdangdutkoplooffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cymevo.djdangdutkoplooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cymevo.djdangdutkoplooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cymevo.djdangdutkoplooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * setStatus stores the status name under this key, and readStatus reads it back.
     */
    private static final String PRTAG_STATUS = "STATUS";

    public Audioplayer_1602632252_114f30c875_PlaylistManager() {
        super("Audioplayer_1602632252_114f30c875_PlaylistManager");
    }

    /**
     * Returns the prefix shared by every action and broadcast name above.
     */
    public static String getActionPrefix() {
        return PACKAGE + ".PlaylistManager.";
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * This is static, so it outlives each service instance. A later EXPAND or SAVE, even in a new
     * instance, works on whatever the last load or expand left here.
     */
    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * If the service is destroyed while a load or expansion is still pending or running, its store
     * or builder is marked cancelled, so the worker reports a cancelled result. A store in use for
     * saving (status SAVING) is left alone.
     */
    @Override
    public void onDestroy()
    {
        // If we were interrupted, then set the cancelled flag
        if (status != SAVING  &&  playlistStore != null &&
                (playlistStore.state == Playlist.PlaylistStore.LoadState.PENDING  ||
                        playlistStore.state == Playlist.PlaylistStore.LoadState.IN_PROGRESS))
        {
            playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }

        if (playlistBuilder != null &&
                (playlistBuilder.state == Playlist.PlaylistBuilder.ExpandState.PENDING  ||
                        playlistBuilder.state == Playlist.PlaylistBuilder.ExpandState.IN_PROGRESS))
        {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == EXPANDING);
    }

    /**
     * Status survives the service, so after a finished job this still returns that job's final
     * status, for example EXPANDED, until the next job changes it. If no status was ever written,
     * it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus result = UNKNOWN;

        // The file name must match saveStatusToPrefs.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE + ".PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null  &&  prefs.contains(PRTAG_STATUS))
        {
            String statusName = prefs.getString(PRTAG_STATUS, UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == LOADING  ||  status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == SAVING  ||  status == EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602632252_114f30c875_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // Zero means it will not check for stale playlist
        return intent;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Cancellation is handled here, on the main thread, because the worker may be busy with an
        // earlier intent. The flag is never cleared in this instance, so any load or expand queued
        // behind the cancel also ends as cancelled. The cancel intent is still passed to the
        // queue, where onHandleIntent ignores it.
        if (intent != null  &&  ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;

            if (playlistBuilder != null)
                playlistBuilder.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intents arrive here one at a time on a single worker thread, so loads, expansions and saves
     * never overlap. Each branch sets its status first, so readStatus shows the work in progress.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(LOADING);

                // Load playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default is one day. createLoadIntent always puts
                // zero, which turns the staleness check off.
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name is reported through the generic error broadcast,
                // not the not-loaded one.
                if (filename == null  ||  "".equals(filename))
                {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

                    // Cancellation is checked before the result. A playlist that finished loading
                    // just as the cancel arrived is then neither made current nor broadcast.
                    if (cancelled  ||  (playlistStore != null && playlistStore.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled()))
                    {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // Notify that playlist has been loaded
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(ACTION_PLAYLIST_LOADED_BC);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Storing it here is what lets a later EXPAND or SAVE work on this
                        // playlist.
                        currentPlaylist = playlist;
                        doneIntent.putExtra(EXTRA_FILENAME, filename);
                        doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(doneIntent);
                    }
                    else
                    {
                        // The status field explains the failure. It is STALE, NOT_FOUND or
                        // ERROR_LOADING, also when the store reported a failed state without an
                        // exception.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BC);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(EXPANDING);

                Playlist playlist = null;
                // The static is read once into a local, so the whole expansion works on one
                // playlist even if it is replaced meanwhile.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null)
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String basePlaylistId = basePlaylist.id;

                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save needs both the flag and a file name that is not the empty string. A
                    // null name passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)  &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled)
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                    else if (basePlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The builder takes the base playlist's id and name, so the expanded
                            // playlist keeps the same id that the failure broadcasts report as
                            // basePlaylistId.
                            playlistBuilder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if (playlistBuilder != null)
                            {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                // Carry the base playlist's properties over to the expanded one
                                playlistBuilder.description = basePlaylist.description;
                                playlistBuilder.category = basePlaylist.category;
                                playlistBuilder.artwork = basePlaylist.artwork;
                                playlistBuilder.sortOrder = basePlaylist.sortOrder;

                                playlist = playlistBuilder.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A builder cancel is checked before success, so a build cancelled midway is
                    // reported as cancelled even if it still returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled())
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, and this happens
                        // before the expanded broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        // Notify that playlist has been expanded
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(ACTION_PLAYLIST_EXPANDED_BC);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the base one, so a later SAVE writes the
                        // expanded version.
                        currentPlaylist = playlist;
                        doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(doneIntent);

                        // Save file if that option's been specified
                        if (saveAfterExpanding)
                        {
                            // savePlaylist moves the status through SAVING to SAVED or
                            // ERROR_SAVING, so the stored status ends as a save status rather than
                            // EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelled)
                    {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(SAVING);

                // Just pick up the current playlist, and save it.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing has been loaded or expanded yet, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Do nothing (but stop the service)
            }
        }
    }

    /**
     * Returns a playlist only if the store loaded it without being cancelled or failing, and it is
     * fresh enough. Otherwise it returns null, and the status says why. The new store goes into
     * the field so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds)
    {
        Playlist result = null;

        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null)
        {
            try
            {
                // The time is taken before loading, so time spent reading the file does not add to
                // the playlist's age.
                long currentTimeInMilliseconds = System.currentTimeMillis();

                playlistStore.load(this, filename);

                if (! playlistStore.isCancelled()
                        &&
                        playlistStore.state != Playlist.PlaylistStore.LoadState.FAILED)
                {
                    // Example: with a one-day limit of 86,400,000 ms and a timestamp two days old,
                    // the age is 172,800,000, which is over the limit, so the result is STALE. A
                    // negative age, meaning a timestamp in the future, also counts as stale. A
                    // limit of zero skips the check.
                    long ageInMilliseconds = currentTimeInMilliseconds - playlistStore.timestamp;
                    if (maxAgeInMilliseconds > 0  &&
                            (ageInMilliseconds < 0  ||  ageInMilliseconds > maxAgeInMilliseconds))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);

                        // Pass playlist to music service
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (playlistStore.state == Playlist.PlaylistStore.LoadState.FAILED)
                {
                    setStatus(ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                setStatus(NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A null playlist, or a null or empty file name, ends at ERROR_SAVING with an error broadcast.
     * Otherwise a store wraps the playlist and writes it, and success sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename)
    {
        if (playlist == null   ||  filename == null  ||  "".equals(filename))
        {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(SAVING);

            // While the status is SAVING, onDestroy does not mark this store cancelled.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null)
            {
                try
                {
                    playlistStore.save(this, filename);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field supplies the status extra in broadcasts, and the preference serves readStatus in
     * other components.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        saveStatusToPrefs(PRTAG_STATUS, status);
    }

    private void saveStatusToPrefs(final String tag, final PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PACKAGE + ".PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(tag, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED_BC);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is always included. The file name and playlist id are added only when not
     * null, so receivers find them absent rather than null.
     */
    private void broadcastError(String filename, String sourcePlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BC);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (sourcePlaylistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
        broadcastManager.sendBroadcast(intent);
    }
}
