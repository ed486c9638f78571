/*
 * Keeps an in-memory AudioCacheMap for the cache file named by currentFilename and runs its
 * downloads, saves and loads by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services with intents. Each of those services answers with local broadcasts,
 * which the four inner receivers turn into map updates and into this service's own ACTION_*
 * broadcasts. savingFilename and loadingFilename stop a save or load of the same file from
 * starting twice. pendingDownloads and activeDownloads keep the foreground notification up until
 * the last download ends, and at that point the map is saved if loadTime is newer than saveTime. A
 * static registry maps file names to maps, so a loaded or saved map can be found by name alone.
 */
package com.cymevo.djdangdutkoplooffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager by passing each query and update to the current map. While no map
 * is set, queries return an empty string, false or CacheItem.empty() instead of failing.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Name of the private SharedPreferences file that markNotFound writes to.
     */
    private static final String PREFS = "AudioCacheService";

    /**
     * Id shared by the channel created in onCreate and by the download notification builder, so
     * both refer to the same channel.
     */
    static final String AUDIO_MANAGER_NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Number of foreground notification starts not yet matched by onDownloadFinished. It is
     * clamped back to zero there if finishes outnumber starts.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Cache file the live map belongs to. It is the default target for save and load requests, and
     * it is sent with each download so that the downloader's replies can be matched back to this
     * map.
     */
    String currentFilename = "";

    /**
     * Set while a save of this file is in flight so that a second save of the same file is
     * dropped. It is set to "" when the saver reports SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;
    /**
     * Set while a load of this file is in flight so that a second load of the same file is
     * dropped. It is set to "" by the loader replies this service handles.
     */
    private String loadingFilename;

    /**
     * A load held back until the running save ends. Each saver outcome starts it and then resets
     * it to "".
     */
    private String pendingLoadFilename = "";

    /**
     * Wall-clock stamps compared by isChanged. For example, a status change at 5000 ms after a
     * save at 4000 ms makes loadTime > saveTime, so the next save request runs.
     */
    private long loadTime;
    private long saveTime;

    /**
     * In-process broadcast bus, used both to receive the helper services' replies and to send this
     * service's events. It is only set in onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Optional extra listener. cacheStatusListener forwards each status change to it after
     * broadcasting, if it is non-null.
     */
    private AudioCacheManager.StatusListener statusListener;

    /**
     * URIs whose download this service started or saw begin. It is created lazily and set back to
     * null once removePending empties it, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Turns the map's file-deletion results into a DELETED broadcast on success, or an ERROR
     * broadcast that names the path on failure. It is attached to every map the service adopts.
     */
    private AudioCacheMap.DeleteListener mapListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public final void onFileDeleted(
                        String keyUri,
                        String path,
                        boolean success)
                {
                    if (success) {
                        broadcastDeleted(keyUri, path);
                    } else {
                        broadcastErrorMessage(
                                keyUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Initial map built with the object. onCreate replaces it only when it is null or the EMPTY
     * sentinel.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), mapListener);

    /**
     * Every status change stamps loadTime, which makes isChanged true so a later conditional save
     * writes the map. It then broadcasts STATUS_CHANGE with the status name and key, and forwards
     * the change to statusListener.
     */
    private AudioCacheManager.StatusListener cacheStatusListener =
            new AudioCacheManager.StatusListener()
            {
                @Override
                public final void onStatusChanged(String key, CacheItem.Status status)
                {
                    updateLoadTime();
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(ACTION_STATUS_CHANGE);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_STATUS, status.name());
                    statusIntent.putExtra(EXTRA_FILE, key);
                    broadcastManager.sendBroadcast(statusIntent);

                    if (statusListener != null) statusListener.onStatusChanged(key, status);
                }
            };

    /**
     * One receiver per helper service. Keeping the references lets onCreate avoid registering
     * twice and lets onDestroy unregister each one.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Capacity given to every new AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    @Override
    public void onCreate() {
        // broadcastManager must be set before any receiver is registered below, because
        // registration goes through it.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 on. On older versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // repeated progress updates stay quiet.
            NotificationChannel channel =
                    new NotificationChannel(
                            AUDIO_MANAGER_NOTIFICATION_CHANNEL,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCapacity(), mapListener);

        // Attaches the status listener so that map status changes become broadcasts and count as
        // unsaved changes.
        cache.statusListener = cacheStatusListener;


        if (downloaderReceiver == null) {
            // The actions listed here must match the strings FileDownloaderReceiver compares
            // against. An action left out here is never delivered to it.
            IntentFilter downloaderFilter = new IntentFilter("com.cymevo.djdangdutkoplooffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.cymevo.djdangdutkoplooffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.cymevo.djdangdutkoplooffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.cymevo.djdangdutkoplooffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.cymevo.djdangdutkoplooffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            // The saver's SAVED, CANCELLED and ERROR actions, matched by AudioCacheSaverReceiver.
            IntentFilter saverFilter = new IntentFilter("com.cymevo.djdangdutkoplooffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.cymevo.djdangdutkoplooffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.cymevo.djdangdutkoplooffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with "" so that no save counts as in flight.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // The loader's four outcomes, matched by AudioCacheLoaderReceiver.
            IntentFilter loaderFilter = new IntentFilter("com.cymevo.djdangdutkoplooffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.cymevo.djdangdutkoplooffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.cymevo.djdangdutkoplooffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.cymevo.djdangdutkoplooffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with "" so that no load counts as in flight.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // The updater's outcomes, matched by AudioCacheUpdaterReceiver.
            IntentFilter updaterFilter = new IntentFilter("com.cymevo.djdangdutkoplooffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.cymevo.djdangdutkoplooffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.cymevo.djdangdutkoplooffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // An empty filename falls back to currentFilename. If both are empty, startSaving
            // returns without doing anything.
            if ((saveFilename == null || saveFilename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0))
                saveFilename = currentFilename;

            // With onlyIfChanged set, the save runs only when loadTime is newer than saveTime.
            if (!onlyIfChanged || isChanged()) saveCache(saveFilename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
            if ((loadFilename == null || loadFilename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0))
                loadFilename = currentFilename;
            // startLoading drops an empty name or a file that is already loading.
            startLoading(loadFilename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The overwrite and autoplay flags and the autoplay PendingIntent are passed through
            // to startDownload.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            delete(fromUri);
        }
        // START_NOT_STICKY is returned for every action.
        return Service.START_NOT_STICKY;
    }

    /**
     * Each call raises the count and posts or replaces the notification under the same id.
     * onDownloadFinished lowers the count again.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves to the current file only when isChanged. It is called when the last download ends and
     * from onDestroy.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaving(currentFilename, cache);
        }
    }

    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    private void startSaving(String savePath, AudioCacheMap cache) {
        // Skips an empty path, a missing map, or a file whose save is already running, so two
        // saver runs never write the same file at once.
        if (savePath == null
                || savePath.length() == 0
                || cache == null
                || savePath.equals(savingFilename)) return;

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);

        // The saver intent carries only the file name. The map itself is left in the static
        // registry under that name.
        registerMap(savePath, cache);

        saveIntent.putExtra(EXTRA_FILENAME, savePath);

        // Set before the service starts so that a repeated request for this file is dropped
        // straight away.
        savingFilename = savePath;

        // ContextCompat uses startForegroundService on API 26 and later and startService before
        // that.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    final void startLoading(String loadPath) {
        // Drops empty names and a repeat request for the file already loading.
        if (loadPath == null || loadPath.length() == 0 || loadPath.equals(loadingFilename)) return;

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);

        loadIntent.putExtra(EXTRA_FILENAME, loadPath);

        // Stays set until a loader reply for this file resets it.
        loadingFilename = loadPath;

        startService(loadIntent);

        // A queued load for this same file is now satisfied, so the queue is cleared.
        if (loadPath.equals(pendingLoadFilename)) pendingLoadFilename = "";
    }

    /**
     * Process-wide registry from file name to map, shared by all instances. It is created lazily
     * as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores map under filename. A null map removes the entry, and an empty filename is ignored.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) return;

        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

        if (cacheMaps == null) return;

        if (map != null) cacheMaps.put(filename, map);
        else cacheMaps.remove(filename);
    }

    public static AudioCacheMap lookupMap(String filename) {
        // Returns null for an empty name or while no registry exists yet.
        return (filename == null || filename.length() == 0 || cacheMaps == null)
                ? null
                : cacheMaps.get(filename);
    }

    /**
     * Makes from the current cache file. If no map is registered for it, a new empty map is
     * registered under it and a load starts, and the LOADED reply later calls this again with
     * merge set. For example, switchToFile("b", false) with "b" unregistered leaves an empty map
     * registered under "b" and a load of "b" running. If a map is found, it takes over both
     * listeners; with merge set, the map in use is passed to the found map's merge before the
     * found map replaces it.
     */
    final void switchToFile(String from, boolean merge) {
        AudioCacheMap fromCache = lookupMap(from);

        if (fromCache == null) {
            cache = new AudioCacheMap(defaultCapacity(), mapListener);
            cache.statusListener = cacheStatusListener;
            registerMap(from, cache);
            startLoading(from);
        } else {
            fromCache.deleteListener = mapListener;
            fromCache.statusListener = cacheStatusListener;

            if (merge && cache != null && fromCache != cache)
                fromCache.merge(cache);

            cache = fromCache;
        }

        currentFilename = from;
    }

    private boolean isChanged() {
        // Both stamps start at 0, so this is false until the first status change or load.
        return (loadTime > saveTime);
    }

    /**
     * Adding a URI that is already pending has no effect, because a set holds each key once.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads =
                    new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }


    /**
     * Shorthand for a download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return startDownload(
                fromUri, false, false, null);
    }

    /**
     * Built once and reused. Progress updates change its text and bar on this same builder, and
     * setOnlyAlertOnce keeps those updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder =
                    new NotificationCompat.Builder(
                                    getApplicationContext(), AUDIO_MANAGER_NOTIFICATION_CHANNEL)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Returns true when a download starts, is already pending, or the file is already in the
     * cache. Returns false for a missing map, an empty URI or storage that cannot be written. A
     * URI that is already pending returns before the notification count is touched.
     */
    public final boolean startDownload(
            String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) return true;

        // The foreground notification is shown and counted before the argument checks below. Each
        // return that starts no download ends that count again.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (cache == null || fromUri == null || fromUri.length() == 0) {
            onDownloadFinished();
            return false;
        }

        // The cached copy is used only if the map marks it downloaded and the file still exists.
        // An entry whose file is gone falls through and is downloaded again.
        if (!overwrite && cache.isDownloaded(fromUri)) {
            String toPath =
                    cache.getPath(fromUri);
            if ((new File(toPath)).exists()) {
                // Sets status READY and announces ALREADY_IN_CACHE instead of downloading.
                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                onDownloadFinished();
                return true;
            }
        }

        if (!StorageHelper.isWritable()) {
            onDownloadFinished();
            return false;
        }

        // Marked QUEUED before the target path is chosen.
        cache.setStatus(fromUri, CacheItem.Status.QUEUED);


        // Creates the cache directory if needed. The mkdirs result is not checked.
        new File(cache.getDirectory())
                .mkdirs();
        // A fresh path is generated and stored in the map, then read back from the map for the
        // intent.
        String toPath = cache.generatePath(fromUri);
        cache.setPath(fromUri, toPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(
                EXTRA_TO_PATH,
                cache.getPath(fromUri));
        // The downloader is given an audio Accept header here, and below a list holding text/html
        // as an unacceptable MIME type.
        downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);

        // The downloader echoes this name back, and FileDownloaderReceiver uses it to tell replies
        // for this map from replies for another cache file.
        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

        if (autoplayIntent != null)
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

        downloadIntent.putExtra(
                EXTRA_OVERWRITE,
                false);
        ArrayList<String> unsupported = new ArrayList<>();
        unsupported.add("text/html");
        downloadIntent.putStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES, unsupported);
        startService(downloadIntent);

        // Marked pending only after the service starts, so repeated calls return early at the top.
        // The count stays raised until a finish reply arrives.
        addPending(fromUri);
        return true;
    }

    public final boolean delete(String fromUri) {
        // Returns true whenever the map marks the URI downloaded, even though the file deletion
        // finishes later. Returns false when the URI is not downloaded, the input is empty or
        // storage cannot be written.
        if (cache == null
                || fromUri == null
                || fromUri.length() == 0
                || !StorageHelper.isWritable()) return false;
        if (cache.isDownloaded(fromUri)) {
            final String path = cache.getPath(fromUri);
            // An existing file is deleted on a DeleteFileTask, and the callback updates the map
            // and broadcasts the outcome.
            if (path != null && path.length() > 0)
                if ((new File(path)).exists())
                    new DeleteFileTask(
                            new DeleteFileTask.Callback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // After a successful delete the entry stays in the map,
                                        // marked not downloaded and READY, so it can be downloaded
                                        // again.
                                        cache.setDownloaded(
                                                fromUri,
                                                false);
                                        cache.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(
                                                fromUri,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            })
                            .execute(path);
                else {
                    // If the file is already gone, the entry is only reset, and no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            return true;
        }
        return false;
    }

    /**
     * This and the accessors below pass straight to the map, with fallback values while cache is
     * null.
     */
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    public final CacheItem getItem(String filename) {
        // Returns CacheItem.empty() instead of null when there is no map.
        return (cache != null) ? cache.getItem(filename) : CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        return (cache != null) && (cache.hasItem(fromUri));
    }

    public final boolean isDownloaded(String fromUri) {
        return (cache != null) && (cache.isDownloaded(fromUri));
    }

    public final void setDownloaded(
            String filename, boolean downloaded)
    {
        if (cache != null) cache.setDownloaded(filename, downloaded);
    }

    public final void setStatusCode(String filename, int status) {
        if (cache != null) cache.setStatusCode(filename, status);
    }

    public final void setStatus(String filename, CacheItem.Status status) {
        if (cache != null) cache.setStatus(filename, status);
    }

    public final void replaceStatus(String fromUri, int oldStatus, CacheItem.Status newStatus) {
        if (cache != null) cache.replaceStatus(fromUri, oldStatus, newStatus);
    }

    public final String getPath(String fromUri) {
        return (cache != null) ? cache.getPath(fromUri) : "";
    }

    public final String getFileName(String fromUri) {
        return (cache != null) ? cache.getFileName(fromUri) : "";
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing this before saveIfChanged means a save of the current file already in
            // flight cannot block the final save below.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts the saver for the current file if there are unsaved changes. The saver runs as
        // its own service, and its reply is no longer received here.
        saveIfChanged();

        // Detaching the listeners stops the old map from broadcasting on this service's behalf.
        // With cache null, the delegating methods return their fallback values.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Each broadcast helper below sends an in-process intent with the default category, so it
     * reaches only receivers registered through LocalBroadcastManager in this app.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String theFilename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, theFilename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String theFilename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, theFilename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message. EXTRA_FILE is set to an empty string.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Error tied to one cache key, carrying a readable message.
     */
    final void broadcastErrorMessage(String fileKey, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        errorIntent.putExtra(EXTRA_FILE, fileKey);

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Records a file as not found under the key prefix plus its name. For example, "songs" becomes
     * the key "notfound_songs" with value true. apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String theFilename) {
        if (theFilename == null || theFilename.length() == 0) return;

        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences == null) return;

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;

        editor.putBoolean(EXTRA_NOT_FOUND_KEY_PREFIX + theFilename, true);
        editor.apply();
    }

    /**
     * Handles loader replies. A LOADED reply with the merge-and-delete flag folds another file's
     * map into the current one. A plain LOADED reply is acted on only for the current file, so
     * loads for a file the service has already switched away from are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cymevo.djdangdutkoplooffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // The broadcast and the loadTime stamp happen only when a registered map
                        // for that file was actually merged.
                        if (mergeAndDelete(filename)) {
                            // Stamping loadTime marks the merged map as unsaved, so the next
                            // conditional save writes it.
                            updateLoadTime();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // By now the loader's map is expected in the registry, and merge keeps any
                        // entries already added to the map in use.
                        switchToFile(filename, true);

                        if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";

                        updateLoadTime();

                        broadcastLoaded(filename);

                        // Reset last, so that another load of this file can start.
                        loadingFilename = "";
                    }
                }
            } else if ("com.cymevo.djdangdutkoplooffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a cancel for the load in flight is reported. Other cancels are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.cymevo.djdangdutkoplooffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a merge-and-delete load, a missing file is only recorded as not found, and
                // no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            } else if ("com.cymevo.djdangdutkoplooffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge-and-delete loads are not reported.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles saver replies. A reply for a file other than savingFilename is ignored. Each outcome
     * resets savingFilename and then starts any load queued during the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cymevo.djdangdutkoplooffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping saveTime makes isChanged false until the next status change or
                    // load.
                    updateSaveTime();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFilename = "";

                    // startLoading clears a matching queue itself, but the reset here also covers
                    // the case where it returned early because that file was already loading.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.cymevo.djdangdutkoplooffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.cymevo.djdangdutkoplooffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save leaves saveTime unchanged, so the map still counts as changed.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    private void updateLoadTime() {
        loadTime = System.currentTimeMillis();
    }

    private void updateSaveTime() {
        saveTime = System.currentTimeMillis();
    }

    /**
     * The set is dropped once empty, so null means nothing is pending.
     */
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    /**
     * Lowers the notification count. For example, with two downloads running the count goes 2 to 1
     * and the notification stays; at 0 the map is saved if changed and stopForeground(true)
     * removes the notification. Extra calls are clamped at zero.
     */
    private void onDownloadFinished() {
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();
            stopForeground(true);
        }
    }

    // Adopts the cache loaded from another file, then deletes that file and marks it as gone.
    private boolean mergeAndDelete(String theFilename) {
        // Refuses an empty name and the current file, since the file being deleted must not be the
        // one in use.
        if (theFilename == null || theFilename.length() == 0 || theFilename.equals(currentFilename))
            return false;

        // Returns false, changing nothing, when no map was registered for that file.
        AudioCacheMap fromCache = lookupMap(theFilename);

        if (fromCache != null) {
            // The found map takes over both listeners and becomes the live map after taking in the
            // map in use.
            fromCache.deleteListener = mapListener;
            fromCache.statusListener = cacheStatusListener;
            if (fromCache != cache && cache != null)
                fromCache.merge(cache);
            cache = fromCache;

            // Registered under the current name, so lookups of the current file find the merged
            // map.
            registerMap(currentFilename, cache);

            // getFileStreamPath resolves the name inside the app's private files directory. The
            // deletion runs asynchronously and its result is not used.
            File file = getFileStreamPath(theFilename);
            String deleteFilename = file.getAbsolutePath();
            if (file.exists())
                new DeleteFileTask(
                        new DeleteFileTask.Callback() {
                            @Override
                            public void onResult(boolean success) {
                            }
                        })
                        .execute(deleteFilename);

            // The old file is recorded as not found and dropped from the registry.
            markNotFound(this, theFilename);

            if (theFilename != null && theFilename.length() > 0 && cacheMaps != null)
                cacheMaps.remove(theFilename);

            return (fromCache != null);
        }
        return false;
    }

    /**
     * Returns the text after the last '/', or after the last '\\' when there is no '/'. For
     * example, "a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", a name with no separator is
     * returned as is, and null gives "".
     */
    static String lastPathSegment(String source) {
        if (source == null) return "";
        else {
            int slashLocation = source.lastIndexOf('/');
            if (slashLocation < 0) slashLocation = source.lastIndexOf('\\');
            return (slashLocation >= 0) ? source.substring(slashLocation + 1) : source;
        }
    }

    /**
     * Handles updater replies, which carry the URI under EXTRA_KEY and the file under EXTRA_PATH.
     * Each reply ends the notification count only for a URI that is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cymevo.djdangdutkoplooffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    PendingIntent autoplayIntent =
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                    // A cancelled PendingIntent is caught so that the broadcast below still goes
                    // out.
                    if (autoplay && autoplayIntent != null)
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e)
                        {
                        }

                    // When FileDownloaderReceiver already ended the count for this URI it is no
                    // longer pending, so only the DOWNLOADED broadcast is sent and the count is
                    // not lowered twice.
                    if (isPending(fromUri)) {
                        removePending(fromUri);

                        broadcastDownloaded(fromUri, toPath);

                        onDownloadFinished();

                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.cymevo.djdangdutkoplooffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_KEY);

                // Only a pending URI lowers the count. Other cancels are ignored.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    removePending(fromUri);

                    onDownloadFinished();
                }
            } else if ("com.cymevo.djdangdutkoplooffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_KEY);

                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    removePending(fromUri);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Handles downloader replies. isCurrent is true when the echoed cache file name equals
     * currentFilename. A reply is applied to the live map when it is current or when the live map
     * already holds that URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String actionCacheFilename =
                    intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrent = ((actionCacheFilename != null)
                    && actionCacheFilename.equals(currentFilename));

            if ("com.cymevo.djdangdutkoplooffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // DOWNLOADING also marks the URI pending, so a download seen only through this
                // reply still ends the count later.
                if (fromUri != null
                        && fromUri.length() > 0
                        && (isCurrent || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    addPending(fromUri);

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcast.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.cymevo.djdangdutkoplooffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // For another cache file the updater started below fires autoplay and
                    // broadcasts DOWNLOADED, so they are not done here as well.
                    boolean updaterAnnounces = !isCurrent
                            && actionCacheFilename != null && !actionCacheFilename.isEmpty();

                    // The live map is updated even for another cache file when it holds the same
                    // URI.
                    if (isCurrent
                            || cache.hasItem(
                                    fromUri))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setDownloaded(
                                fromUri,
                                true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // Autoplay fires here only when the updater will not fire it.
                        if (autoplay && !updaterAnnounces) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null)
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                        }

                        // Read before removePending, which would make isPending false and skip the
                        // count decrement.
                        boolean wasProcessed = isCurrent || isPending(fromUri);
                        removePending(fromUri);

                        if (!updaterAnnounces) broadcastDownloaded(fromUri, toPath);


                        // The count is lowered only for downloads this service counted or for the
                        // current cache.
                        if (wasProcessed) onDownloadFinished();
                    }

                    // A download for another cache file is recorded by the updater service.
                    if (updaterAnnounces) {
                            // The updater gets every original extra, plus the cache file name, key
                            // and path, so it can record the download in that file's map.
                            String toFilename =
                                    intent.getStringExtra(EXTRA_TO_PATH);
                            if (fromUri != null
                                    && !fromUri.isEmpty()
                                    && toFilename != null
                                    && !toFilename.isEmpty()) {
                                Intent updaterIntent =
                                        new Intent(
                                                ACTION_SET_DOWNLOADED,
                                                null,
                                                getApplicationContext(),
                                                AudioCacheUpdater.class);
                                updaterIntent.putExtras(intent.getExtras());
                                updaterIntent.putExtra(
                                        EXTRA_AUDIO_CACHE_FILENAME, actionCacheFilename);
                                updaterIntent.putExtra(EXTRA_KEY, fromUri);
                                updaterIntent.putExtra(EXTRA_PATH, toFilename);
                                ContextCompat.startForegroundService(
                                        AudioCacheService.this, updaterIntent);
                            }
                    }
                }
            } else if ("com.cymevo.djdangdutkoplooffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null
                        && fromUri.length() > 0
                        && (isCurrent || cache.hasItem(fromUri))) {
                    // Missing extras default to 0. The byte counts are cast to int for
                    // setProgress.
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Only the file name is shown. For example, a path ending in "/song.mp3" shows
                    // "song.mp3".
                    String filename = lastPathSegment(toPath);


                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(filename)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build();

                    // Uses the foreground notification's id, so the progress replaces it in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.cymevo.djdangdutkoplooffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null
                        && fromUri.length() > 0
                        && (isCurrent || cache.hasItem(fromUri))) {
                    // The status becomes CANCELLED, and the count ends only for the current cache
                    // or a pending URI.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if (isCurrent || isPending(fromUri)) {
                        removePending(fromUri);

                        onDownloadFinished();
                    }
                } else if (isPending(fromUri)) {
                    // A download of another cache file that the current cache lacks ends too.
                    removePending(fromUri);
                    onDownloadFinished();
                }
            } else if ("com.cymevo.djdangdutkoplooffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null
                        && fromUri.length() > 0
                        && (isCurrent || cache.hasItem(fromUri))) {
                    // An error message from the downloader is passed on when present. Otherwise a
                    // bare error is broadcast.
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);


                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else broadcastError();

                    if (isCurrent || isPending(fromUri)) {
                        removePending(fromUri);

                        onDownloadFinished();
                    }
                } else if (isPending(fromUri)) {
                    // A download of another cache file that the current cache lacks ends too.
                    removePending(fromUri);
                    onDownloadFinished();
                }
            }


        }
    }

    /**
     * Actions accepted by onStartCommand, each built from this prefix.
     */
    public static final String ACTION_PREFIX =
            "com.cymevo.djdangdutkoplooffline.AudioCache.action.";

    public static final String ACTION_START = ACTION_PREFIX + "START";

    public static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";

    public static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";

    public static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";
    public static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
    public static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";
    /**
     * Uses the updater's own prefix because it is the action of intents sent to AudioCacheUpdater.
     */
    public static final String ACTION_SET_DOWNLOADED =
            "com.cymevo.djdangdutkoplooffline.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Actions of the broadcasts this service sends to the rest of the app.
     */
    public static final String BROADCAST_PREFIX =
            "com.cymevo.djdangdutkoplooffline.AudioCache.broadcast.";
    public static final String ACTION_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";

    public static final String ACTION_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String ACTION_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String ACTION_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    public static final String ACTION_SAVED = BROADCAST_PREFIX + "SAVED";
    public static final String ACTION_LOADED = BROADCAST_PREFIX + "LOADED";
    public static final String ACTION_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    public static final String ACTION_DELETED = BROADCAST_PREFIX + "DELETED";
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys shared between this service, its helper services and listeners.
     */
    public static final String EXTRA_FILENAME = "com.cymevo.djdangdutkoplooffline.extra.FILENAME";

    public static final String EXTRA_FROM_URI = "com.cymevo.djdangdutkoplooffline.extra.FROM_URI";

    public static final String EXTRA_TO_PATH = "com.cymevo.djdangdutkoplooffline.extra.TO_PATH";

    public static final String EXTRA_OVERWRITE =
            "com.cymevo.djdangdutkoplooffline.extra.OVERWRITE";

    public static final String EXTRA_AUTOPLAY =
            "com.cymevo.djdangdutkoplooffline.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.cymevo.djdangdutkoplooffline.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.cymevo.djdangdutkoplooffline.extra.ONLY_IF_CHANGED";

    public static final String EXTRA_MERGE_AND_DELETE =
            "com.cymevo.djdangdutkoplooffline.extra.MERGE_AND_DELETE";

    /**
     * Prefix for the SharedPreferences keys written by markNotFound.
     */
    public static final String EXTRA_NOT_FOUND_KEY_PREFIX = "notfound_";

    /**
     * Key and path extras used in replies from AudioCacheUpdater and in intents sent to it.
     */
    public static final String EXTRA_KEY = "com.cymevo.djdangdutkoplooffline.extra.KEY";
    public static final String EXTRA_PATH = "com.cymevo.djdangdutkoplooffline.extra.PATH";

    public static final String EXTRA_STATUS = "com.cymevo.djdangdutkoplooffline.extra.STATUS";
    public static final String EXTRA_FILE = "com.cymevo.djdangdutkoplooffline.extra.FILE";

    public static final String EXTRA_ERROR_MESSAGE =
            "com.cymevo.djdangdutkoplooffline.extra.ERROR_MESSAGE";

    public static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.cymevo.djdangdutkoplooffline.extra.AUDIO_CACHE_FILENAME";

    public static final String EXTRA_ACCEPT_HEADER =
            "com.cymevo.djdangdutkoplooffline.extra.ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP =
            "com.cymevo.djdangdutkoplooffline.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.cymevo.djdangdutkoplooffline.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.cymevo.djdangdutkoplooffline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.cymevo.djdangdutkoplooffline.extra.TOTAL_BYTES";
}
