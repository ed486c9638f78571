/*
 * Handles only ACTION_SET_DOWNLOADED, ignoring other actions without a reply. It takes the map
 * registered under the given cache file name, or else a map read from that file, or a fresh map
 * when the file is missing. It marks the key downloaded at the given path and writes the whole map
 * back to the file. A registered map is changed in place, so its live readers see the update too.
 * On success the reply copies every request extra; on failure it carries only the key.
 */
package com.cymevo.djdangdutkoplooffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import static com.cymevo.djdangdutkoplooffline.AudioCacheService.*;

/**
 * Records a finished download in a cache file that is not the service's current one.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX =
            "com.cymevo.djdangdutkoplooffline.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startWorkForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent reply;
        try {
            // The registered map, else the one in the file, else a new one.
            AudioCacheMap map = lookupMap(filename);
            if (map == null) {
                map = new AudioCacheMap(defaultCapacity(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                }
            }
            // The status is set last, so a registered map with a status listener reports
            // DOWNLOADED only after the path and the flag are in place.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            reply = new Intent(BROADCAST_PREFIX + "SAVED").putExtras(intent);
        } catch (IOException e) {
            // Any read or write failure other than a missing file ends here.
            reply = new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_KEY, key);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
