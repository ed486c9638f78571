/*
 * Runs as a foreground IntentService: every start first posts the shared sync notification. The
 * worker thread then writes the map registered under the given name to the private file of that
 * name. It broadcasts a reply ending in SAVED or ERROR that carries the file name. The updater
 * reuses startWorkForeground, so both show the same notification id.
 */
package com.cymevo.djdangdutkoplooffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

import static com.cymevo.djdangdutkoplooffline.AudioCacheService.EXTRA_FILENAME;

/**
 * Writes the map registered under EXTRA_FILENAME to that file in the app's private files.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so each start is
     * answered with startForeground.
     */
    static void startWorkForeground(Service service) {
        service.startForeground(
                R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(
                                service, AudioCacheService.AUDIO_MANAGER_NOTIFICATION_CHANNEL)
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before super queues the intent.
        startWorkForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.lookupMap(filename);
        // The result stays ERROR when no map is registered under the name or when the write
        // throws; the empty catch relies on that.
        String result = "ERROR";
        if (map != null)
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
            }

        Intent reply =
                new Intent("com.cymevo.djdangdutkoplooffline.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
